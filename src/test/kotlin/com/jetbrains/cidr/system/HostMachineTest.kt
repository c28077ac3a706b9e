/*
 * Tests the local HostMachine: the exit code with stdout and stderr captured separately, a timeout
 * that stops a long process, and file search by extension in flat and recursive listings.
 */
package com.jetbrains.cidr.system

import com.intellij.execution.configurations.GeneralCommandLine
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class HostMachineTest {
  private val host: HostMachine = LocalHost.INSTANCE

  @Test
  fun `runProcess returns the exit code and the captured output`() {
    // The shell writes one line to each stream and exits with 3, so each stream can be checked on
    // its own.
    val output = host.runProcess(GeneralCommandLine("sh", "-c", "echo out; echo err >&2; exit 3"), 5000)
    assertEquals(3, output.exitCode)
    assertEquals("out\n", output.stdout)
    assertEquals("err\n", output.stderr)
    assertFalse(output.isTimeout)
  }

  @Test
  fun `a process that overruns the timeout is destroyed`() {
    val start = System.currentTimeMillis()
    // A 200 ms timeout on sleep 30 must report a timeout and return in under 5 s, so the process
    // is not waited out.
    val output = host.runProcess(GeneralCommandLine("sleep", "30"), 200)
    assertTrue(output.isTimeout)
    assertTrue(System.currentTimeMillis() - start < 5000)
  }

  @Test
  fun `files are found flat or recursively, and none in a missing folder`(@TempDir root: Path) {
    Files.createDirectories(root.resolve("sub"))
    for (name in listOf("a.cpp", "b.h", "c.txt", "sub/d.cpp")) Files.writeString(root.resolve(name), "")
    // The flat search skips sub/d.cpp and c.txt, and several extensions may be given; comparing as
    // sets ignores the order.
    assertEquals(setOf(root.resolve("a.cpp"), root.resolve("b.h")), host.findFilesWithExtension(root, false, ".cpp", ".h").toSet())
    assertEquals(setOf(root.resolve("a.cpp"), root.resolve("sub/d.cpp")), host.findFilesWithExtension(root, true, ".cpp").toSet())
    // A folder that does not exist yields an empty list.
    assertEquals(emptyList<Path>(), host.findFilesWithExtension(root.resolve("missing"), true, ".cpp"))
  }
}
