package oracle.dbtools.common.functions;

/**
 * Carries a {@link Validity#NOT_PRESENT} value out of a loader.
 */
public class NotPresentException extends Exception {

  private static final long serialVersionUID = 1L;

  private final transient MaybeValid<?> value;

  public NotPresentException(final MaybeValid<?> value) {
    this.value = value;
  }

  @SuppressWarnings("unchecked")
  public <T> MaybeValid<T> value() {
    return (MaybeValid<T>) value;
  }
}
