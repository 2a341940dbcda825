// Stand-in for the connection pool library's checked pool administration error.
package oracle.ucp;

public class UniversalConnectionPoolException extends Exception {

  private static final long serialVersionUID = 1L;

  public UniversalConnectionPoolException(String message) {
    super(message);
  }
}
