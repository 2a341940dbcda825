/*
 * Gives null at the end, so a null element and exhaustion look alike.
 */
package oracle.dbtools.common.util;

import java.util.Iterator;

/**
 * Iterator helpers.
 */
public final class Iterators {

  private Iterators() {
  }

  public static <T> T nextOrNull(Iterator<T> it) {
    return it.hasNext() ? it.next() : null;
  }
}
