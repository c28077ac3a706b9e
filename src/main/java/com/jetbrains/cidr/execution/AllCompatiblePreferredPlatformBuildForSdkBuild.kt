/*
 * Test-only PreferredPlatformBuildForSdkBuild that keeps every simulator runtime and filters
 * nothing out.
 */
package com.jetbrains.cidr.execution

import com.jetbrains.cidr.execution.simulatorSupport.SimulatorRuntime
import kotlin.jvm.JvmField
import org.jetbrains.annotations.TestOnly

@TestOnly
data object AllCompatiblePreferredPlatformBuildForSdkBuild : PreferredPlatformBuildForSdkBuild {
  override fun filterRuntimesWithAvailablePlatforms(runtimes: List<SimulatorRuntime>): List<SimulatorRuntime> {
    // Returns the caller's own list reference, so an empty input comes back empty.
    return runtimes
  }

  @JvmField
  @TestOnly
  val Provider = PreferredPlatformBuildForSdkBuildProvider {
    AllCompatiblePreferredPlatformBuildForSdkBuild
  }
}
