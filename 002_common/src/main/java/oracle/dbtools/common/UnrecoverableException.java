package oracle.dbtools.common;

/**
 * A failure the caller cannot recover from; {@link #getCause()} gives the original.
 */
public class UnrecoverableException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  private UnrecoverableException(final Throwable cause) {
    super(cause);
  }

  public static UnrecoverableException unrecoverable(final Throwable cause) {
    return new UnrecoverableException(cause);
  }
}
