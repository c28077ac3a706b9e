/*
 * Tests helpers that run blocks across threads and tie processes to coroutines. They cover passing
 * the progress indicator into a block on another thread, running on the event thread, a system
 * property that switches work to IO, and destroying a process on cancellation and on normal
 * completion. A last check runs the simulator-runtime filter of one provider.
 */
package com.jetbrains.cidr.execution

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.BaseProcessHandler
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.execution.simulatorSupport.SimulatorRuntime
import com.jetbrains.cidr.system.LocalHost
import java.awt.EventQueue
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class CidrCoroutineHelperTest {
  @Test
  fun `the block gets the caller's indicator on another thread, and runOnEDT runs on the event thread`() {
    // The block runs under a modal progress titled "Building". The inner helper is expected to see
    // that title through the global indicator while running on a different thread.
    val (text, thread) = runComputableWithModalProgressBlocking(Project(), "Building") {
      runWithContextPropagationAndIndicator { ProgressManager.getGlobalProgressIndicator()?.text to Thread.currentThread() }
    }
    assertEquals("Building", text)
    assertNotSame(Thread.currentThread(), thread)
    assertTrue(runOnEDT { EventQueue.isDispatchThread() })
  }

  @Test
  fun `execOnIO moves the block to IO only when the key is on`() {
    val key = "cidr.run.processes.on.io"
    try {
      System.setProperty(key, "false")
      // With the key false the block runs on the calling thread, and with it true on another
      // thread.
      assertSame(Thread.currentThread(), execOnIO { Thread.currentThread() })
      System.setProperty(key, "true")
      assertNotSame(Thread.currentThread(), execOnIO { Thread.currentThread() })
    }
    finally {
      // Clearing the key in finally keeps its value from reaching other tests.
      System.clearProperty(key)
    }
  }

  @Test
  fun `the process is destroyed when the block is cancelled and when it ends`() = runBlocking {
    fun sleep() = LocalHost.INSTANCE.createProcess(GeneralCommandLine("sleep", "30"), false, false)
    lateinit var cancelled: BaseProcessHandler<*>
    // After 300 ms, withTimeoutOrNull cancels the block waiting in awaitCancellation and returns
    // null, and the process captured in cancelled must end within 5 s.
    val result = withTimeoutOrNull(300) {
      withProcessHandleDestroy({ sleep().also { cancelled = it } }) { it.startNotify(); awaitCancellation() }
    }
    assertNull(result)
    assertTrue(cancelled.waitFor(5000))
    // A block that returns normally also leaves its process destroyed, well before sleep 30 would
    // end on its own.
    val ended = withProcessHandleDestroy(::sleep) { it.apply { startNotify() } }
    assertTrue(ended.waitFor(5000))
  }

  @Test
  fun `all compatible runtimes pass the filter`() {
    val runtimes = listOf(SimulatorRuntime("iOS 17.5"), SimulatorRuntime("watchOS 10.5"))
    // Both runtimes are expected back unchanged and in order.
    assertEquals(runtimes, AllCompatiblePreferredPlatformBuildForSdkBuild.Provider.get().filterRuntimesWithAvailablePlatforms(runtimes))
  }
}
