// Stand-in for the wallet library's wallet: an auto-login wallet holding one secret store and no certificates.
// Its bytes are this stand-in's own text format (a header line, then one "alias secret" line per secret, each
// Base64 of UTF-8); it reads only what it wrote.
package oracle.security.pki;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Enumeration;

import javax.security.auth.x500.X500Principal;

public class OracleWallet {

  private static final String HEADER = "stub-wallet 1";

  private OracleSecretStore store = new OracleSecretStore();

  /** Starts a new, empty auto-login wallet (the only kind this stand-in knows). */
  public void createSSO() throws IOException {
    store = new OracleSecretStore();
  }

  /** A copy of the wallet's store; edits reach the wallet through {@link #setSecretStore}. */
  public OracleSecretStore getSecretStore() throws IOException, OracleSecretStoreException {
    return store.copy();
  }

  public void setSecretStore(OracleSecretStore store) throws OracleSecretStoreException {
    this.store = store.copy();
  }

  /** The serialized wallet; the flag (auto-login) changes nothing, as every wallet here is auto-login. */
  public InputStream getWalletArray(boolean autoLogin) throws IOException {
    StringBuilder text = new StringBuilder(HEADER).append('\n');
    Base64.Encoder base64 = Base64.getEncoder();
    try {
      for (Enumeration<String> aliases = store.internalAliases(); aliases.hasMoreElements();) {
        String alias = aliases.nextElement();
        text.append(base64.encodeToString(alias.getBytes(StandardCharsets.UTF_8))).append(' ')
            .append(base64.encodeToString(new String(store.getSecret(alias)).getBytes(StandardCharsets.UTF_8))).append('\n');
      }
    }
    catch (OracleSecretStoreException e) {
      throw new IOException(e);
    }
    return new ByteArrayInputStream(text.toString().getBytes(StandardCharsets.UTF_8));
  }

  /** Loads wallet bytes written by {@link #getWalletArray}; an auto-login wallet needs no password. */
  public void setWalletArray(InputStream in, char[] password) throws IOException {
    String[] lines = new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n");
    if (!HEADER.equals(lines[0])) {
      throw new IOException("Not a wallet of this format");
    }
    OracleSecretStore read = new OracleSecretStore();
    Base64.Decoder base64 = Base64.getDecoder();
    try {
      for (int i = 1; i < lines.length; i++) {
        String[] parts = lines[i].split(" ", -1);
        if (parts.length != 2) {
          throw new IOException("Malformed wallet line " + (i + 1));
        }
        read.setSecret(new String(base64.decode(parts[0]), StandardCharsets.UTF_8),
            new String(base64.decode(parts[1]), StandardCharsets.UTF_8).toCharArray());
      }
    }
    catch (IllegalArgumentException | OracleSecretStoreException e) {
      throw new IOException("Malformed wallet", e);
    }
    store = read;
  }

  public int getPersonaCount() {
    return 0;
  }

  public X500Principal[] getCertDNs(int persona) throws KeyStoreException {
    throw noPersona(persona);
  }

  public int getCertCount(int persona) throws KeyStoreException {
    throw noPersona(persona);
  }

  public X509Certificate getCert(int persona, int index) throws KeyStoreException, CertificateException {
    throw noPersona(persona);
  }

  private static KeyStoreException noPersona(int persona) {
    return new KeyStoreException("No persona " + persona + ": this wallet holds no certificates");
  }
}
