package oracle.dbtools.common.functions;

/**
 * A supplier that may throw.
 */
@FunctionalInterface
public interface CheckedSupplier<T> {

  T get() throws Exception;
}
