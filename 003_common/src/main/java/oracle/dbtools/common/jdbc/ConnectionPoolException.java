package oracle.dbtools.common.jdbc;

/**
 * A pool that cannot be had, with the kind of failure.
 */
public abstract class ConnectionPoolException extends RuntimeException {

  public enum Error {
    CONFIGURATION_DOES_NOT_EXIST, CONFIGURATION_INVALID
  }

  protected ConnectionPoolException(final Error error, final String message, final Throwable cause) {
    super(message, cause);
    this.error = error;
  }

  public Error error() {
    return error;
  }

  /**
   * A new exception of the same kind and message, with this one as its cause.
   */
  public abstract ConnectionPoolException duplicate();

  private final Error error;

  private static final long serialVersionUID = 1L;
}
