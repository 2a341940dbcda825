// Stand-in for the wallet library's checked secret store error.
package oracle.security.pki;

public class OracleSecretStoreException extends Exception {

  private static final long serialVersionUID = 1L;

  public OracleSecretStoreException(String message) {
    super(message);
  }
}
