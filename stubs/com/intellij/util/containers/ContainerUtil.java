// Stand-in for the host IDE's collection helpers.
package com.intellij.util.containers;

import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

public final class ContainerUtil {
  public static <T> List<T> emptyList() {
    return Collections.emptyList();
  }

  public static <T> boolean exists(T[] array, Predicate<? super T> condition) {
    for (T t : array) {
      if (condition.test(t)) return true;
    }
    return false;
  }
}
