package oracle.dbtools.common.util;

/**
 * Access by key only.
 */
public interface Lookup<V> {

  /**
   * @return the value of the key, or null
   */
  V get(Object key);
}
