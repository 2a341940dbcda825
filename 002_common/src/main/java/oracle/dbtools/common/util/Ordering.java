package oracle.dbtools.common.util;

/**
 * Iteration order of a map: sorted by key, or in insertion order.
 */
public enum Ordering {
  SORTED, INSERTION
}
