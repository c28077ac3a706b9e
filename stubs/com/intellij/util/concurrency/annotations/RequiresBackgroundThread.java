// Stand-in for the host IDE's threading annotation: the method must not run on the UI thread.
package com.intellij.util.concurrency.annotations;

import java.lang.annotation.Documented;

@Documented
public @interface RequiresBackgroundThread {
}
