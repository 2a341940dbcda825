/*
 * Text holding only whitespace counts as not empty.
 */
package oracle.dbtools.common.util;

/**
 * Text emptiness test.
 */
public final class NullOrEmpty {

  private NullOrEmpty() {
  }

  public static boolean nullOrEmpty(String text) {
    return text == null || text.isEmpty();
  }
}
