/*
 * Fetches global settings with a single HTTP GET and parses the body as XML properties. When the
 * wallet holds credentials for the URI, it sends them as Basic authorization. The overrides are
 * merged on top of the fetched values, and the ETag header becomes the entity version. Both
 * results travel in one immutable entry from the static fetch to the private constructor.
 */
package oracle.dbtools.conf.remote;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.Map;

import oracle.dbtools.common.headers.HttpEntityVersion;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.SortedProperties;
import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.common.wallet.WalletException;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.conf.VersionedConfiguration;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * The global settings fetched by an HTTP GET of a URI (XML properties body), with the overrides on
 * top; the ETag of the answer is its entity version.
 */
public class RemoteConfiguration extends VersionedConfiguration {

  public RemoteConfiguration(Log log, URI uri, Wallet wallet, Map<String, String> overrides) throws IOException {
    // The fetch must run inside the this(...) call, because delegation has to be the constructor's
    // first statement. The entry carries both the configuration and its version across that call.
    this(fetch(log, uri, wallet, overrides));
  }

  private RemoteConfiguration(Map.Entry<Configuration, HttpEntityVersion> fetched) {
    super(fetched.getKey(), fetched.getValue());
  }

  private static Map.Entry<Configuration, HttpEntityVersion> fetch(Log log, URI uri, Wallet wallet,
      Map<String, String> overrides) throws IOException {
    log.fine("Reading configuration from: " + uri);
    HttpURLConnection conn = (HttpURLConnection)uri.toURL().openConnection();
    try {
      // Without a wallet no Authorization header is sent.
      if (wallet != null) {
        try {
          conn.setRequestProperty("Authorization", "Basic " + new String(wallet.getBasicCredentials(uri)));
        } catch (WalletException e) {
          log.fine("No basic credentials in the configuration wallet for: " + uri.getHost());
        }
      }
      int status = conn.getResponseCode();
      // Any status other than 200, for example 401, fails the whole fetch with an IOException
      // naming the URI and the status.
      if (status != HttpURLConnection.HTTP_OK) {
        throw new IOException("Configuration request to " + uri + " answered " + status);
      }
      String etag = conn.getHeaderField("ETag");
      SortedProperties props = new SortedProperties();
      try (InputStream in = conn.getInputStream()) {
        props.loadFromXML(in);
      }
      Configuration conf = new ConfigurationMap(Maps.merge(Maps.asMap(props), overrides));
      // A missing ETag gives NO_VERSION, which matches no version, not even itself.
      return new SimpleImmutableEntry<>(conf, etag == null ? HttpEntityVersion.NO_VERSION : new HttpEntityVersion(etag));
    } finally {
      // Runs after success and after every failure above, so the connection is released on every
      // path.
      conn.disconnect();
    }
  }
}
