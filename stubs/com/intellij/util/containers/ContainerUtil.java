// Stand-in for the host IDE's collection helpers.
package com.intellij.util.containers;

import com.intellij.util.Function;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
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

  /**
   * Copies both lists at once in this stub, while the IDE's concat gives a view that reads through
   * to both lists.
   */
  public static <T> List<T> concat(List<? extends T> list1, List<? extends T> list2) {
    List<T> result = new ArrayList<>(list1);
    result.addAll(list2);
    return Collections.unmodifiableList(result);
  }

  public static <T, V> List<V> flatMap(Iterable<? extends T> items, Function<? super T, ? extends Collection<? extends V>> mapping) {
    List<V> result = new ArrayList<>();
    for (T each : items) result.addAll(mapping.fun(each));
    return result;
  }

  public static <T> T find(Iterable<? extends T> items, Predicate<? super T> condition) {
    for (T each : items) if (condition.test(each)) return each;
    return null;
  }

  public static <T> T findInstance(Iterable<?> items, Class<T> clazz) {
    for (Object each : items) if (clazz.isInstance(each)) return clazz.cast(each);
    return null;
  }

  public static <T, V> Set<V> map2SetNotNull(Collection<? extends T> items, Function<? super T, ? extends V> mapping) {
    Set<V> result = new LinkedHashSet<>();
    for (T each : items) addIfNotNull(result, mapping.fun(each));
    return Collections.unmodifiableSet(result);
  }

  public static <T> void addIfNotNull(Collection<? super T> result, T element) {
    if (element != null) result.add(element);
  }
}
