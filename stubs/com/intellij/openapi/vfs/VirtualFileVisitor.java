// Stand-in for the host IDE's visitor of a virtual file tree.
package com.intellij.openapi.vfs;

public abstract class VirtualFileVisitor<T> {
  public static final class Result {
    private Result() {
    }
  }

  public static final Result CONTINUE = new Result();

  public abstract Result visitFileEx(VirtualFile file);
}
