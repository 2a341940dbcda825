package oracle.dbtools.common.util;

/**
 * Maps one item to another.
 */
public interface Transform<F, T> {

  T apply(F from);
}
