/*
 * Implements the host interface for the local machine as one shared instance with a private
 * constructor. Processes start through a CidrProcessBuilder and are stopped through their
 * ProcessHandle. Signals and named pipes are made by running the kill and mkfifo commands through
 * runProcess. Paths resolve against the local file system, and resolveAndCache keeps canonical
 * paths in a concurrent map until invalidateCache clears it.
 */
package com.jetbrains.cidr.system;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.BaseProcessHandler;
import com.intellij.execution.process.ProcessInfo;
import com.intellij.util.system.OS;
import com.jetbrains.cidr.NamedPipe;
import com.jetbrains.cidr.toolchains.OSType;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The machine this program runs on: processes are started here and paths are on the local disk.
 */
public final class LocalHost implements HostMachine {
  public static final LocalHost INSTANCE = new LocalHost();

  /**
   * Maps each raw path to its canonical path; resolveAndCache fills it from any thread and
   * invalidateCache empties it.
   */
  private final Map<String, String> resolvedPaths = new ConcurrentHashMap<>();

  private LocalHost() {
  }

  @Override
  public boolean isRemote() {
    return false;
  }

  @Override
  public boolean hasRemoteFS() {
    return false;
  }

  @Override
  public @NotNull OSType getOSType() {
    // Scans OSType in declaration order for the constant whose toOS equals the running OS; when
    // OS.CURRENT is OS.Other, UNKNOWN itself matches.
    return Arrays.stream(OSType.values()).filter(type -> type.toOS() == OS.CURRENT).findFirst().orElse(OSType.UNKNOWN);
  }

  @Override
  public @NotNull CidrProcessBuilder createProcessBuilder() {
    return new CidrProcessBuilder();
  }

  @Override
  public void destroyProcess(@NotNull BaseProcessHandler<?> processHandler) {
    processHandler.destroyProcess();
  }

  @Override
  public void killProcessTree(@NotNull BaseProcessHandler<?> processHandler) {
    // descendants() is taken while the parent is alive; once the parent dies, its children may be
    // reparented and would no longer be listed.
    processHandler.getProcess().descendants().forEach(ProcessHandle::destroyForcibly);
    processHandler.getProcess().destroyForcibly();
  }

  @Override
  public @NotNull List<ProcessInfo> getProcessList() {
    return ProcessHandle.allProcesses().map(handle -> {
      // command() and commandLine() are Optional because the OS may withhold them; a missing
      // command becomes an empty string, and the command line falls back to the command.
      String command = handle.info().command().orElse("");
      // The pid is narrowed to int, and the last argument is the executable's file name, e.g.
      // /usr/bin/make gives make.
      return new ProcessInfo((int)handle.pid(), handle.info().commandLine().orElse(command), new File(command).getName());
    }).collect(Collectors.toList());
  }

  @Override
  public int sendSignal(int pid, @NotNull String signalName) {
    try {
      // Runs e.g. `kill -TERM 1234` for signalName TERM and pid 1234, and returns kill's exit
      // code.
      return runProcess(new GeneralCommandLine("kill", "-" + signalName, String.valueOf(pid)), 10_000).getExitCode();
    }
    catch (ExecutionException e) {
      // -1 stands for kill failing to start.
      return -1;
    }
  }

  @Override
  public @NotNull Path getPath(@NotNull String base, @NotNull String @NotNull ... more) {
    return Path.of(base, more);
  }

  @Override
  public @NotNull String @NotNull [] toCanonicalPath(@NotNull List<String> paths, boolean canonicalizeSymlinks) {
    return paths.stream().map(path -> {
      try {
        // With canonicalizeSymlinks, getCanonicalPath follows symlinks; without it, the path is
        // only made absolute against the working directory with . and .. removed, e.g. a/../b
        // becomes <cwd>/b.
        return canonicalizeSymlinks ? new File(path).getCanonicalPath() : Path.of(path).toAbsolutePath().normalize().toString();
      }
      catch (IOException e) {
        // A stream lambda cannot throw the checked IOException, so it is wrapped; one failing path
        // aborts the whole array.
        throw new UncheckedIOException(e);
      }
    }).toArray(String[]::new);
  }

  @Override
  public @NotNull Path getTempDirectory() {
    return Path.of(System.getProperty("java.io.tmpdir"));
  }

  @Override
  public @NotNull Path createTempDirectory(@NotNull String prefix, @Nullable String suffix) throws IOException {
    // createTempFile reserves a unique name by creating a file, and deleting it then lets a
    // directory take that name; a null suffix gives .tmp.
    File directory = File.createTempFile(prefix, suffix);
    Files.delete(directory.toPath());
    return Files.createDirectory(directory.toPath());
  }

  @Override
  public @NotNull NamedPipe openNamedPipe() throws ExecutionException {
    // The file name varies with System.nanoTime, e.g. cidr-pipe-123456789 under the temp
    // directory.
    Path path = getTempDirectory().resolve("cidr-pipe-" + System.nanoTime());
    // mkfifo creates the FIFO file; any nonzero exit becomes an ExecutionException naming the
    // path.
    if (runProcess(new GeneralCommandLine("mkfifo", path.toString()), 10_000).getExitCode() != 0) {
      throw new ExecutionException("Cannot create named pipe " + path);
    }
    return new NamedPipe(path);
  }

  @Override
  public @NotNull File resolvePath(@NotNull Path rawPath) throws IOException {
    return resolvePath(rawPath.toFile());
  }

  @Override
  public @NotNull File resolvePath(@NotNull File rawPath) throws IOException {
    return rawPath.getCanonicalFile();
  }

  @Override
  public @NotNull List<String> resolveAndCache(@NotNull List<String> rawPaths) {
    // Each raw path is canonicalized once with symlinks followed and is then served from
    // resolvedPaths. The result keeps the input order and cannot be modified. An IOException
    // surfaces as UncheckedIOException, and nothing is cached for that path.
    return rawPaths.stream()
      .map(path -> resolvedPaths.computeIfAbsent(path, p -> toCanonicalPath(List.of(p), true)[0]))
      .collect(Collectors.toUnmodifiableList());
  }

  @Override
  public @NotNull String getHostId() {
    return "local";
  }

  @Override
  public void invalidateCache() {
    // Later resolveAndCache calls read the file system again.
    resolvedPaths.clear();
  }
}
