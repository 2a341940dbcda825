package oracle.dbtools.common.util;

/**
 * A condition on items.
 */
public interface Selector<T> {

  /**
   * @return true when the item is selected
   */
  Boolean apply(T item);
}
