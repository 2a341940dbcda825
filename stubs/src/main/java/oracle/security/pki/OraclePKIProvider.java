// Stand-in for the wallet library's security provider: registers under its name and offers no services.
package oracle.security.pki;

import java.security.Provider;

public class OraclePKIProvider extends Provider {

  private static final long serialVersionUID = 1L;

  public OraclePKIProvider() {
    super("StubPKI", "1.0", "Wallet stand-in provider (no services)");
  }
}
