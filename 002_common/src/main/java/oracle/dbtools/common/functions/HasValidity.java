package oracle.dbtools.common.functions;

/**
 * A value, or the error that kept it from being had.
 */
public interface HasValidity<T> {

  Throwable error();

  T get() throws Exception;

  Validity validity();

  default boolean isValid() {
    return validity().isValid();
  }

  default <E extends Throwable> E errorAs(final Class<E> type) {
    return type.cast(error());
  }
}
