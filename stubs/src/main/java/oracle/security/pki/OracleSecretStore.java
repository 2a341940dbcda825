// Stand-in for the wallet library's secret store: aliases and their secrets, held in memory in the order set.
package oracle.security.pki;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

public class OracleSecretStore {

  private static final String CONNECT_STRING = "oracle.security.client.connect_string";

  private static final String USER = "oracle.security.client.username";

  private static final String PASSWORD = "oracle.security.client.password";

  private final Map<String, char[]> secrets = new LinkedHashMap<>();

  public boolean containsAlias(String alias) {
    return secrets.containsKey(alias);
  }

  /** A copy of the secret; an alias the store does not hold is an error. */
  public char[] getSecret(String alias) throws OracleSecretStoreException {
    char[] secret = secrets.get(alias);
    if (secret == null) {
      throw new OracleSecretStoreException("No secret for alias: " + alias);
    }
    return secret.clone();
  }

  /** Adds the alias, or replaces its secret when it is already there. */
  public void setSecret(String alias, char[] secret) throws OracleSecretStoreException {
    secrets.put(alias, secret.clone());
  }

  /** Stores the credential at the first index N (from 1) that has no connect string yet. */
  public void createCredential(char[] connectString, char[] user, char[] password) throws OracleSecretStoreException {
    int n = 1;
    while (containsAlias(CONNECT_STRING + n)) {
      n++;
    }
    setSecret(CONNECT_STRING + n, connectString);
    setSecret(USER + n, user);
    setSecret(PASSWORD + n, password);
  }

  public Enumeration<String> internalAliases() {
    return Collections.enumeration(new ArrayList<>(secrets.keySet()));
  }

  OracleSecretStore copy() {
    OracleSecretStore copy = new OracleSecretStore();
    secrets.forEach((alias, secret) -> copy.secrets.put(alias, secret.clone()));
    return copy;
  }
}
