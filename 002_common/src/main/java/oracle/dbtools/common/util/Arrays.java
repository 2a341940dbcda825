package oracle.dbtools.common.util;

import java.util.Objects;

/**
 * Array helpers.
 */
public final class Arrays {

  private Arrays() {
  }

  public static <T> boolean contains(T item, T[] items) {
    // Linear search with Objects.equals, so a null item matches a null element, and a null array
    // throws NullPointerException.
    for (T each : items) {
      if (Objects.equals(item, each)) {
        return true;
      }
    }
    return false;
  }
}
