package oracle.dbtools.common.wallet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.IOStreamsProvider;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.security.pki.OracleSecretStore;
import oracle.security.pki.OracleSecretStoreException;
import oracle.security.pki.OracleWallet;

/**
 * Wallets for database passwords and basic HTTP credentials.
 *
 */
public class Wallet {

  public static final String AUTOLOGIN_WALLET_NAME = "cwallet.sso";

  /**
   * For example, host "example.com" is stored under alias "http:basic:example.com".
   */
  private static final String BASIC_CREDENTIALS_PREFIX = "http:basic:";

  /**
   * Database entries use these prefixes with a numeric suffix starting at 1, for example
   * CONNECT_STRING + "1".
   */
  private static final String CONNECT_STRING = "oracle.security.client.connect_string";

  private static final String PASSWORD = "oracle.security.client.password";

  private static final String USER = "oracle.security.client.username";

  /**
   * Mapping of {@link Pair}&lt;connect string, user name&gt; to index used in secret store.
   */
  private final Map<Pair<String, String>, Integer> dbCredentialsLookup;

  /**
   * The secret store of the wallet.
   */
  private final OracleSecretStore store;

  /*
   * Streams for copying. Can't be serialized.
   */
  private final transient IOStreams streams;

  private final OracleWallet wallet;

  /**
   * Indexes are scanned from 1 and stop at the first missing connect string, so entries after a
   * gap are not indexed. A repeated connect string and user pair keeps the later index.
   */
  private Wallet(IOStreams streams, OracleWallet wallet) throws WalletException {

    try {
      this.streams = streams;
      this.wallet = wallet;

      /*
       * Get the secret store. throws OracleSecretStoreException
       */
      store = wallet.getSecretStore();

      // organize db secrets
      dbCredentialsLookup = new LinkedHashMap<>();
      int i = 1;
      for (boolean check = true; check; i++) {
        if (store.containsAlias(CONNECT_STRING + i) == true) {
          String connectString = new String(store.getSecret(CONNECT_STRING + i));
          // A user alias is read for every index that has a connect string.
          String user = new String(store.getSecret(USER + i));

          Pair<String, String> key = Pair.pair(connectString, user);

          // store credential alias number
          dbCredentialsLookup.put(key, i);
        }
        else {
          check = false;
        }
      }
    }
    catch (IOException | OracleSecretStoreException e) {
      throw new WalletException(e);
    }
  }

  /**
   * Convert the wallet into an {@linkplain InputStream}.
   * @return the stream
   * @throws IOException if an I/O error occurs
   */
  public InputStream asInputStream() throws IOException {

    // The whole wallet is buffered in memory before the stream is returned.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    write(bytes);
    return streams.asInputStream(bytes.toByteArray());
  }

  /**
   * Get basic credentials for host.
   * 
   * @param host
   *          URI host name
   * @return "[user]:[password]" in base64 array
   * @throws WalletException
   *           if unable to read wallet
   */
  public char[] getBasicCredentials(String host) throws WalletException {
    // The host is used verbatim, so it must match the text given when the credentials were set.
    String alias = basicCredentialsHostAlias(host);
    return getSecret(alias);
  }

  public char[] getBasicCredentials(URI host) throws WalletException {
    // Throws IllegalArgumentException if the URI has no host component.
    String alias = basicCredentialsHostAlias(hostName(host));
    return getSecret(alias);
  }

  /**
   * An unknown connect string and user pair gives null.
   */
  public char[] getPassword(String connectString, String user) throws WalletException {
    Pair<String, String> key = Pair.pair(connectString, user);
    Integer index = dbCredentialsLookup.get(key);
    if (index == null) {
      return null;
    }
    try {
      // The same index links the connect string, user and password aliases.
      char[] password = store.getSecret(PASSWORD + index);
      return password;
    }
    catch (OracleSecretStoreException e) {
      throw new WalletException(e);
    }
  }

  /**
   * Gets the secret for the given alias.
   * 
   * @param alias alias
   * @return secret
   * @throws WalletException if secret cannot be read
   */
  public char[] getSecret(String alias) throws WalletException {
    try {
      char[] value = store.getSecret(alias);
      return value;
    }
    catch (OracleSecretStoreException e) {
      throw new WalletException(e);
    }
  }

  /**
   * Write the wallet to a stream.
   * 
   * @param out output stream
   * @throws IOException If some I/O error occurs writing to or closing the stream
   */
  public void write(OutputStream out) throws IOException {

    // Only the payload stream is closed here; the caller keeps ownership of out.
    try (InputStream payload = wallet.getWalletArray(true)) {
      streams.copy(payload, out);
    }
  }

  /**
   * Creates a {@linkplain Builder} of {@linkplain Wallet wallets}.
   * 
   * @return builder
   * @throws WalletException if wallet cannot be created
   */
  public static Builder builder() throws WalletException {
    return new Builder();
  }

  /**
   * The only recognised use is "dump <folder>", which prints every secret in plain text. Any other
   * arguments do nothing.
   */
  public static void main(String... args) throws Exception {
    if (args.length == 2 && "dump".equals(args[0])) {
      String pathText = args[1];
      Path path = Paths.get(pathText);
      Wallet wallet = read(path);
      wallet.dump(System.out);
    }
  }

  /**
   * Read a wallet.
   * 
   * @param in wallet data
   * @return wallet
   * @throws WalletException if not a valid wallet
   */
  public static Wallet read(InputStream in) throws WalletException {

    try {
      OracleWallet wallet = new OracleWallet();
      wallet.setWalletArray(in, null);
      return new Wallet(STREAMS, wallet);
    }
    catch (IOException e) {
      throw new WalletException(e);
    }
  }

  /**
   * Read a wallet from a folder
   * 
   * @param walletFolder wallet folder
   * @return the read wallet
   * @throws WalletException if not a valid wallet
   */
  public static Wallet read(Path walletFolder) throws WalletException {
    // Only the auto-login file inside the folder is read.
    Path autoLoginWallet = walletFolder.resolve(AUTOLOGIN_WALLET_NAME);
    try (InputStream in = Files.inputStream(autoLoginWallet)) {
      return read(in);
    }
    catch (WalletException e) {
      throw e;
    }
    catch (IOException e) {
      throw new WalletException(e);
    }
  }

  /**
   * Encodes "user:password" as Base64, so user "u" and password "p" give "dTpw". getBytes uses the
   * platform default charset, so non-ASCII text depends on it.
   */
  static char[] base64(final String user, char[] password) {
    return Base64.getEncoder().encodeToString((user + ":" + new String(password)).getBytes()).toCharArray();
  }

  /**
   * Builds a wallet
   */
  public static class Builder {

    private final OracleSecretStore store;

    private final OracleWallet wallet;

    /**
     * Each builder starts from a new, empty auto-login wallet.
     */
    Builder() throws WalletException {
      try {
        wallet = new OracleWallet();
        wallet.createSSO();
        store = wallet.getSecretStore();
      }
      catch (IOException | OracleSecretStoreException e) {
        throw new WalletException(e);
      }
    }

    /**
     * Adds a database connection to the wallet.
     * 
     * @param connectString connect string
     * @param user user
     * @param password password
     * @return the builder
     * @throws WalletException if secret store cannot be edited
     */
    public Builder add(String connectString, String user, String password) throws WalletException {
      try {
        // Null arguments throw NullPointerException from toCharArray.
        store.createCredential(connectString.toCharArray(), user.toCharArray(), password.toCharArray());
        return this;
      }
      catch (OracleSecretStoreException e) {
        throw new WalletException(e);
      }
    }

    /**
     * Builds the wallet.
     * 
     * @return wallet
     * @throws WalletException if wallet cannot be built
     */
    public Wallet build() throws WalletException {
      try {
        // Pushes the edited store into the wallet before the Wallet constructor reads its secret
        // store.
        wallet.setSecretStore(store);
        return new Wallet(STREAMS, wallet);
      }
      catch (IOException | OracleSecretStoreException e) {
        throw new WalletException(e);
      }
    }

    /**
     * Set an alias to the given secret.  If the alias already exists, then it will be updated to the new secret.
     * 
     * @param alias alias
     * @param secret secret
     * @return the builder
     * @throws WalletException if secret cannot be set
     */
    public Builder set(String alias, char[] secret) throws WalletException {
      try {
        store.setSecret(alias, secret);
        return this;
      }
      catch (OracleSecretStoreException e) {
        throw new WalletException(e);
      }
    }

    /**
     * Set the basic credentials for a host
     * 
     * @param host host name
     * @param user user
     * @param password password
     * @return {@code this} builder (for chained calls)
     * @throws WalletException if basic credentials cannot be set
     */
    public Builder setBasicCredentials(String host, final String user, char[] password) throws WalletException {

      set(basicCredentialsHostAlias(host), Wallet.base64(user, password));
      return this;
    }

    /**
     * Set the basic credentials for a host
     * 
     * @param host host name
     * @param user user
     * @param password password
     * @return {@code this} builder (for chained calls)
     * @throws WalletException if basic credentials cannot be set
     */
    public Builder setBasicCredentials(URI host, final String user, char[] password) throws WalletException {
      String hostName = hostName(host);
      return setBasicCredentials(hostName, user, password);
    }

  }

  /**
   * Dumps the contents of the wallet. This will expose passwords.  Do not use unless you know what you're doing.
   * 
   * @param out
   *          appendable
   * @throws IOException
   *           if could not write
   */
  public void dump(Appendable out) throws IOException {

    try {
      // Writes every alias with its secret in plain text, then each persona's certificate names
      // and certificates.
      Enumeration<?> aliases = store.internalAliases();
      while (aliases.hasMoreElements()) {
        String alias = aliases.nextElement().toString();
        char[] secret = store.getSecret(alias);

        out.append(alias);
        out.append(": ");
        out.append(new String(secret));
        out.append('\n');
      }
      int personaCount = wallet.getPersonaCount();
      for (int i = 0; i < personaCount; i++) {
        X500Principal[] principals = wallet.getCertDNs(i);
        int certCount = wallet.getCertCount(i);
        for (int j = 0; j < certCount; j++) {
          X509Certificate cert = wallet.getCert(i, j);
          // Assumes the DN array lines up index for index with the certificates of this persona.
          X500Principal principal = principals[j];
          out.append(principal.getName());
          out.append("\n");
          out.append(cert.toString());
        }
      }

    }
    catch (OracleSecretStoreException | CertificateException | KeyStoreException e) {
      // Store and certificate errors are wrapped so callers handle a single IOException type.
      throw new IOException(e);
    }
  }

  private static String basicCredentialsHostAlias(String host) {
    return BASIC_CREDENTIALS_PREFIX + host;
  }

  private static String hostName(URI host) {

    String hostName = host.getHost();
    if (hostName == null) {
      throw new IllegalArgumentException();
    }
    return hostName;
  }

  /**
   * A single shared streams provider is used by every wallet created through read or the builder.
   */
  private final static IOStreams STREAMS = IOStreamsProvider.getInstance();

}
