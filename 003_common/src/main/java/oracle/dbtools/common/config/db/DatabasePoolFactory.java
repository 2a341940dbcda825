/*
 * Builds a connection pool for one named data source from its configuration. A fresh UCP pool data
 * source is set up by the connection factory type chosen from the configuration, then given
 * credentials, URL, connection properties and size limits, and finally handed to the pool manager
 * for tracking and wrapped in a DatabasePool. When a wallet cache folder is set,
 * DatabasePoolWallet gets a subfolder for this pool and may replace the URL and add SSL properties
 * before they are applied. A retry policy and a set of upper-cased blocked schema names are passed
 * to the labeling callback registered on the pool. Any failure while building is rethrown as a
 * ConnectionPoolConfigurationException carrying the identifier and configuration.
 */
package oracle.dbtools.common.config.db;

import java.io.StringWriter;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import oracle.dbtools.common.concurrent.RetryStrategy;
import oracle.dbtools.common.config.AsAssociativeArray;
import oracle.dbtools.common.jdbc.ConnectionPoolConfigurationException;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.pools.ConnectionDescriptor;
import oracle.dbtools.common.ucp.Connections;
import oracle.dbtools.common.util.AssociativeArrays;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Selector;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.ucp.jdbc.PoolDataSource;
import oracle.ucp.jdbc.PoolDataSourceFactory;

public class DatabasePoolFactory {
	private final PoolManager poolManager;
	private final IOStreams streams;
	/**
	 * Parent folder for the wallet caches of all pools; when it is null, createPool skips wallet
	 * staging for every pool.
	 */
	private final Path walletCacheFolder;
	private final Log log;
	private final DatabaseURLs urls;
	private final Connections callbacks;

	public DatabasePoolFactory(final Log log, final IOStreams streams, final Path walletCacheFolder,
			final PoolManager poolManager, final DatabaseURLs urls, Connections callbacks) {
		this.log = log;
		this.streams = streams;
		this.walletCacheFolder = walletCacheFolder;
		this.poolManager = poolManager;
		this.urls = urls;
		this.callbacks = callbacks;
	}

	/**
	 * The unique name from the pool manager names the UCP pool, the wallet subfolder and the
	 * returned DatabasePool. The identifier's text is used only to label log lines and the
	 * configuration values.
	 */
	public DatabasePool createPool(final DataSourceIdentifier poolIdentifier, final ConnectionDescriptor descriptor,
			final Configuration conf) throws ConnectionPoolException {
		final String confName = poolIdentifier.toString();
		final String uniquePoolName = poolManager.uniquePoolName(poolIdentifier);

		final ConfigurationValues values = new ConfigurationValues(confName, conf, log);

		try {

			final PoolDataSource pds = PoolDataSourceFactory.getPoolDataSource();

			final ConnectionFactoryType connectionFactory = ConnectionFactoryType.connectionFactoryType(conf);
			log.fine("Using Connection Factory: " + connectionFactory);

			connectionFactory.configure(pds, conf);

			log.info("Creating Pool:" + confName);

			pds.setConnectionPoolName(uniquePoolName);

			final String passwd = values.getPassword("db.password");

			listConfiguration(confName, conf);

			pds.setUser(values.get("db.username"));
			pds.setPassword(passwd);


			final String url = urls.getURL(conf);
			pds.setURL(url);

			// Every configuration entry becomes a JDBC connection property. The two defaults below
			// are set only when the configuration gives no value, so a configured autoCommit or
			// program name wins.
			final Properties props = AssociativeArrays.asProperties(AsAssociativeArray.asAssociativeArray(conf));
			if (props.getProperty("v$session.program") == null)
				props.setProperty("v$session.program", "APEX Listener");

			if (props.getProperty("autoCommit") == null)
				props.setProperty("autoCommit", "false");

			// The wallet step runs after the defaults and before setConnectionProperties because
			// it adds user, password and SSL entries to the same props and may replace the URL set
			// above. It applies the props itself, and the call below applies the same object
			// again.
			final Path walletCacheFolder = resolve(this.walletCacheFolder, uniquePoolName);
			if (walletCacheFolder != null) {
				final DatabasePoolWallet wallet = new DatabasePoolWallet(log, streams, walletCacheFolder, pds);
				wallet.configure(conf, props);
			}

			pds.setConnectionProperties(props);
			pds.setValidateConnectionOnBorrow(true);
			// The number passed with each key is the value used when the key is not configured.
			// For example, with nothing set the pool allows 2 to 10 connections and starts with 3.
			// The two keys read with Level.WARNING are passed that level as well.
			pds.setMaxConnectionReuseCount(values.intValue("jdbc.MaxConnectionReuseCount", 1000));
			pds.setMinPoolSize(values.intValue("jdbc.MinLimit", 2));
			pds.setMaxPoolSize(values.intValue(Level.WARNING, "jdbc.MaxLimit", 10));
			pds.setInitialPoolSize(values.intValue(Level.WARNING, "jdbc.InitialLimit", 3));
			pds.setInactiveConnectionTimeout(values.intValue("jdbc.InactivityTimeout", 1800));

			// A fallback of 0 leaves the UCP abandoned-connection timeout switched off.
			pds.setAbandonedConnectionTimeout(values.intValue("jdbc.AbandonedConnectionTimeout", 0));
			pds.setMaxStatements(values.intValue("jdbc.MaxStatementsLimit", 10));
			pds.setFastConnectionFailoverEnabled(values.booleanValue("jdbc.enableONS",false));
			pds.setONSConfiguration(values.get("jdbc.ONSConfig"));
			final Set<String> schemaBlackList = schemaBlackList(values.get("db.proxyBlackList"));
			log.finer("\n\n\nBlack Listed db users: "+schemaBlackList);
			final RetryStrategy retries = retryStrategy(values);
			// The callback carries both the retry policy and the blocked schema set, so both must
			// be built before it is registered.
			pds.registerConnectionLabelingCallback(callbacks.callback(retries,schemaBlackList));

			log.finest("Created Pool: " + uniquePoolName);

			// The data source returned by the pool manager, not pds, is the one wrapped in the
			// returned DatabasePool.
			final PoolDataSource tracked = poolManager.track(pds);

			return new DatabasePool(uniquePoolName, poolManager, tracked, descriptor, conf);

		} catch (final SQLException e) {
			throw new ConnectionPoolConfigurationException(poolIdentifier, conf, e);
		} catch (final Throwable t) {
			throw new ConnectionPoolConfigurationException(poolIdentifier, conf, t);
		}
	}

	/**
	 * Returns null when no cache folder is configured, which makes createPool skip the wallet
	 * step. Otherwise each pool gets its own subfolder named by its unique pool name.
	 */
	private Path resolve(final Path folder, final String uniquePoolName) {
		return folder == null ? null : folder.resolve(uniquePoolName);
	}

	/**
	 * Logs every configuration entry at info level. Values whose keys match IS_PASSWORD are
	 * replaced by the substitute string, so passwords and the encoded wallet zip are not written
	 * out.
	 */
	private void listConfiguration(final String name, final Configuration conf) {
		final StringWriter text = new StringWriter();
		text.append("Configuration properties for: " + name + "\n");
		AssociativeArrays.dump(AssociativeArrays.sensitive(AsAssociativeArray.asAssociativeArray(conf), PASSWORD_SUBSTITUTE, IS_PASSWORD), text);

		log.info(text.toString());
	}

	/**
	 * Reads the back-off interval, maximum interval and retry count, falling back to 100 ms, 2000
	 * ms and 3. It builds a strategy that logs through this factory's log.
	 */
	private RetryStrategy retryStrategy(final ConfigurationValues values) {
		final RetryStrategy.Builder retries = new RetryStrategy.Builder();
		final TimeDuration backOffInterval = values.duration("db.aquireBackOffInterval",DEFAULT_BACK_OFF_INTERVAL);
		final TimeDuration maximumInterval = values.duration("db.acquireMaximumInterval",DEFAULT_MAXIMUM_INTERVAL);
		final int retryCount = values.intValue("db.acquireRetryCount",DEFAULT_RETRY_COUNT);
		return retries.log(log).backOffInterval(backOffInterval).maximumInterval(maximumInterval).retryCount(retryCount).build();
	}

	/**
	 * Splits a comma-delimited list into a sorted set of upper-cased names. Null or empty input
	 * gives an empty set, and duplicates such as "hr,HR" collapse into the single entry "HR".
	 */
	private Set<String> schemaBlackList(final String blackList) {
		final Set<String> result = new TreeSet<String>();
		if (!NullOrEmpty.nullOrEmpty(blackList)) {
			for (final String schema: Text.commaDelimited(blackList))
				result.add(schema.toUpperCase());
		}
		return result;
	}

	/**
	 * Matches any key ending in ".password" plus the exact key db.wallet.zip. For example,
	 * db.password matches but db.passwordFile does not.
	 */
	private static class IsPassword implements Selector<String> {
		@Override
		public Boolean apply(final String x) {
			return x.endsWith(".password") || "db.wallet.zip".equals(x);
		}
	}

	/**
	 * Fallback values for the acquire retry policy that retryStrategy builds.
	 */
	private static final TimeDuration DEFAULT_BACK_OFF_INTERVAL = new TimeDuration(100, TimeUnit.MILLISECONDS);
	private static final TimeDuration DEFAULT_MAXIMUM_INTERVAL = new TimeDuration(2000, TimeUnit.MILLISECONDS);
	private static final int DEFAULT_RETRY_COUNT = 3;
	private static final Selector<String> IS_PASSWORD = new IsPassword();
	private static final String PASSWORD_SUBSTITUTE = "******";
}
