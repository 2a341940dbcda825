package oracle.dbtools.http.errors;

/**
 * An internal server error (HTTP 500) with its cause.
 */
public class InternalServerException extends RuntimeException {

  public InternalServerException(final Throwable cause, final Reason... reasons) {
    super(cause);
  }

  private static final long serialVersionUID = 1L;
}
