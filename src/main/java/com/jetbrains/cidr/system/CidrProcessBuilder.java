package com.jetbrains.cidr.system;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.BaseProcessHandler;
import com.intellij.openapi.progress.ProgressIndicator;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Options of a process to create on a host machine. The local host runs every process over pipes:
 * it has no PTY, colouring or elevation of its own, so those options are only recorded.
 */
public class CidrProcessBuilder {
  private boolean colored;
  private boolean usePty;
  private boolean captureOutput;
  private boolean splitToLines;
  private boolean elevated;
  private boolean shortLived;
  private @Nullable ProgressIndicator indicator;

  public CidrProcessBuilder withColoredOutput(boolean colored) { this.colored = colored; return this; }

  public CidrProcessBuilder withPty(boolean usePty) { this.usePty = usePty; return this; }

  public CidrProcessBuilder withCapturedOutput(boolean captureOutput) { this.captureOutput = captureOutput; return this; }

  public CidrProcessBuilder withSplitToLines(boolean splitToLines) { this.splitToLines = splitToLines; return this; }

  public CidrProcessBuilder withElevated(boolean elevated) { this.elevated = elevated; return this; }

  public CidrProcessBuilder withShortLived(boolean shortLived) { this.shortLived = shortLived; return this; }

  public CidrProcessBuilder withProgressIndicator(@Nullable ProgressIndicator indicator) { this.indicator = indicator; return this; }

  public @NotNull BaseProcessHandler<?> build(@NotNull GeneralCommandLine cl) throws ExecutionException {
    return new BaseProcessHandler<>(cl.createProcess(), cl.getCommandLineString());
  }
}
