// Stand-in for the host IDE's write actions: runs the action with write access held.
package com.intellij.openapi.application;

public final class WriteAction {
  public interface Action<E extends Throwable> {
    void run() throws E;
  }

  public static <E extends Throwable> void run(Action<E> action) throws E {
    ApplicationManager.getApplication().withAccess(true, () -> { action.run(); return null; });
  }

  public static <E extends Throwable> void runAndWait(Action<E> action) throws E {
    run(action);
  }
}
