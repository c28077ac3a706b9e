package com.jetbrains.cidr.system;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.BaseProcessHandler;
import com.intellij.execution.process.ProcessInfo;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.util.concurrency.ThreadingAssertions;
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.system.OS;
import com.jetbrains.cidr.NamedPipe;
import com.jetbrains.cidr.execution.CidrRunProcessUtil;
import com.jetbrains.cidr.toolchains.OSType;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.Unmodifiable;

/**
 * Represents a host machine that may be local or remote.
 */
public interface HostMachine {
  boolean isRemote();

  /**
   * Is this a WSL system
   */
  default boolean isWsl() {
    return false;
  }

  /**
   * Returns true if this host has a remote file system.
   */
  boolean hasRemoteFS();

  /**
   * @deprecated Use {@link #getOS()} instead.
   */
  @Deprecated(forRemoval = true, since = "2024.3")
  @NotNull OSType getOSType();
  /**
   * Get the OS for this host
   */
  default @NotNull OS getOS() {
    // This default is built on the deprecated getOSType, so implementations still have to supply
    // getOSType even when callers only use getOS.
    return getOSType().toOS();
  }

  default @NotNull ProcessOutput runProcess(@NotNull GeneralCommandLine cl, int timeout) throws ExecutionException {
    return runProcess(cl, null, timeout);
  }

  default @NotNull ProcessOutput runProcess(@NotNull GeneralCommandLine cl, @Nullable ProgressIndicator indicator, int timeout) throws ExecutionException {
    // Output is always captured and the process is marked short-lived, because the full output is
    // returned once it ends. The indicator may be null.
    return CidrRunProcessUtil.runProcess(
      createProcessBuilder().withCapturedOutput(true).withShortLived(true).withProgressIndicator(indicator).build(cl), indicator, timeout);
  }

  /**
   * Creates a process with given parameters. All parameters with default value can be set in {@link CidrProcessBuilder} configurator
   *
   * @param cl                    process command line
   * @param colored               whether the output is colored
   * @param usePty                whether to use a PTY
   * @return {@link BaseProcessHandler} of the created process
   * @throws ExecutionException   if process creation failed
   */
  default @NotNull BaseProcessHandler<?> createProcess(@NotNull GeneralCommandLine cl, boolean colored, boolean usePty) throws ExecutionException {
    // The defaults are captured output, no line splitting and no elevation.
    return createProcess(cl, colored, usePty, true, false, false);
  }

  default @NotNull BaseProcessHandler<?> createProcess(@NotNull GeneralCommandLine cl,
                                                       boolean colored,
                                                       boolean usePty,
                                                       boolean captureProcessOutput,
                                                       boolean splitLines) throws ExecutionException {
    return createProcess(cl, colored, usePty, captureProcessOutput, splitLines, false);
  }

  @Deprecated
  default @NotNull BaseProcessHandler<?> createProcess(@NotNull GeneralCommandLine cl,
                                                       boolean colored,
                                                       boolean usePty,
                                                       boolean captureProcessOutput,
                                                       boolean splitLines,
                                                       boolean isElevated) throws ExecutionException {
    return createProcessBuilder()
      .withColoredOutput(colored)
      .withPty(usePty)
      .withCapturedOutput(captureProcessOutput)
      .withSplitToLines(splitLines)
      .withElevated(isElevated).build(cl);
  }

  @NotNull CidrProcessBuilder createProcessBuilder();

  void destroyProcess(@NotNull BaseProcessHandler<?> processHandler);
  void killProcessTree(@NotNull BaseProcessHandler<?> processHandler);
  @NotNull List<ProcessInfo> getProcessList() throws ExecutionException;
  
  /** Send a signal to a process
   * @param pid The process ID to send to
   * @param signalName The name of the signal.
   * @param mainProcess The main process in a process tree.
   */
  default int sendSignal(int pid, @NotNull String signalName, @NotNull Process mainProcess) {
    // The main process is ignored by default, and the signal goes to the pid alone.
    return sendSignal(pid, signalName);
  }

  int sendSignal(int pid, @NotNull String signalName);

  @NotNull Path getPath(@NotNull @NonNls String base, @NotNull @NonNls String @NotNull ... more);

  /** Convert the provided paths to canonical paths.
   *
   * @param paths the paths to convert
   * @param canonicalizeSymlinks if true, resolve symlinks
   * @return the canonical paths
   */
  @NotNull
  String @NotNull [] toCanonicalPath(@NotNull List<@NonNls String> paths, boolean canonicalizeSymlinks);

  /**
   * @deprecated Use {@link #toCanonicalPath(List, boolean)} instead.
   */
  @Deprecated(forRemoval = true)
  default @NotNull String toCanonicalPath(@NotNull String path, boolean resolveSymlink) {
    String[] canonicalPaths = toCanonicalPath(Collections.singletonList(path), resolveSymlink);
    // A singleton input should yield exactly one result. Any other length is logged as an error,
    // and the input path is returned unchanged instead of throwing.
    if (canonicalPaths.length != 1) {
      Logger.getInstance(HostMachine.class).error("cannot get canonical path: " + path);
      return path;
    }
    return canonicalPaths[0];
  }

  @NotNull Path getTempDirectory();
  @NotNull Path createTempDirectory(@NotNull @NonNls String prefix, @Nullable @NonNls String suffix) throws IOException;
  /** {@link NamedPipe} created on the host machine */
  @NotNull NamedPipe openNamedPipe() throws ExecutionException;

  @NotNull File resolvePath(@NotNull Path rawPath) throws IOException;

  @NotNull File resolvePath(@NotNull File rawPath) throws IOException;

  @NotNull @Unmodifiable List<String> resolveAndCache(@NotNull List<String> rawPaths);

  @NotNull @NonNls String getHostId();

  default void invalidateCache() {}

  default @NotNull @NonNls String getName() {
    // The name is built from getOSType's string form, prefixed by whether the host is remote.
    return (isRemote() ? "Remote " : "Local ") + getOSType();
  }

  /**
   * Finds files in the specified directory with the given extensions, optionally recursively.
   * 
   * @param rootPath the directory in which to search for files
   * @param recursive if true, searches subdirectories as well
   * @param extensions the file extensions to match
   * @return a list of paths that match the specified criteria, otherwise an empty list
   * @throws IOException if an I/O error occurs
   */
  default @NotNull List<Path> findFilesWithExtension(@NotNull Path rootPath, Boolean recursive, String... extensions)
    throws IOException, ExecutionException {

    // A missing root gives an empty list instead of an IOException from the listing or walk below.
    if (!Files.exists(rootPath)) {
      return ContainerUtil.emptyList();
    }

    // The flag is a boxed Boolean, so a null value throws NullPointerException on unboxing.
    // Callers must pass true or false.
    if (recursive) {
      List<Path> files = new ArrayList<>();
      SimpleFileVisitor<Path> visitor = new SimpleFileVisitor<>() {
        @Override
        public FileVisitResult visitFile(@Nullable Path file, @Nullable BasicFileAttributes attrs) {
          // Matching is a case-sensitive suffix test on the whole path string, so an extension
          // given without its dot also matches names that merely end in those letters. With no
          // extensions given, nothing matches and the result is empty.
          if (file != null && Files.isRegularFile(file) && ContainerUtil.exists(extensions, ext -> file.toString().endsWith(ext))) {
            files.add(file);
          }
          return FileVisitResult.CONTINUE;
        }
      };
      // SimpleFileVisitor's default failure handling rethrows, so one unreadable entry aborts the
      // whole walk with IOException rather than skipping it.
      Files.walkFileTree(rootPath, visitor);
      return files;
    }
    else {
      // Files.list holds an open directory handle until the stream is closed, which is why the
      // try-with-resources is needed.
      try (Stream<Path> stream = Files.list(rootPath)) {
        return stream
          .filter(Files::isRegularFile)
          .filter(file -> ContainerUtil.exists(extensions, ext -> file.toString().endsWith(ext)))
          .collect(Collectors.toList());
      }
    }
  }

  // Must be executed on background thread.
  @RequiresBackgroundThread
  default void waitForFilesSync() {
    // The default performs no synchronization. It only enforces that callers are off the UI
    // thread, so the contract holds for every implementation.
    ThreadingAssertions.assertBackgroundThread();
  }
}
