// Stand-in for the host IDE's read actions: runs the computation with read access held.
package com.intellij.openapi.application;

public final class ReadAction {
  public interface Computation<T, E extends Throwable> {
    T compute() throws E;
  }

  public static <T, E extends Throwable> T compute(Computation<T, E> action) throws E {
    return ApplicationManager.getApplication().withAccess(false, action);
  }
}
