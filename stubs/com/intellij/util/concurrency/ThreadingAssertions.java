// Stand-in for the host IDE's thread assertions: the UI thread is the AWT event-dispatch thread.
package com.intellij.util.concurrency;

import java.awt.EventQueue;

public final class ThreadingAssertions {
  public static void assertBackgroundThread() {
    if (EventQueue.isDispatchThread()) {
      throw new IllegalStateException("Access from the event-dispatch thread is not allowed");
    }
  }
}
