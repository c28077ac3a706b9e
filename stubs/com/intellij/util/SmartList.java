// Stand-in for the host IDE's compact list.
package com.intellij.util;

import java.util.ArrayList;
import java.util.Collection;

public class SmartList<E> extends ArrayList<E> {
  public SmartList() {
  }

  public SmartList(Collection<? extends E> elements) {
    super(elements);
  }
}
