package com.jetbrains.cidr.execution

import com.jetbrains.cidr.execution.simulatorSupport.SimulatorRuntime

/**
 * Chooses, among the simulator runtimes, those whose platform build suits the SDK build.
 */
interface PreferredPlatformBuildForSdkBuild {
  fun filterRuntimesWithAvailablePlatforms(runtimes: List<SimulatorRuntime>): List<SimulatorRuntime>
}

fun interface PreferredPlatformBuildForSdkBuildProvider {
  fun get(): PreferredPlatformBuildForSdkBuild
}
