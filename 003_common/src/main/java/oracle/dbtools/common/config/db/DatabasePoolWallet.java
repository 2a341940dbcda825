/*
 * Stages a Base64-encoded wallet zip from the configuration into a cache folder and points a pool
 * data source at it. configure acts only when both the encoded zip and a service name are
 * configured. It unpacks the zip unless the folder already records a matching entity version, then
 * looks the service up in the unpacked tnsnames.ora to get a JDBC URL. When found, it sets that
 * URL and the user, password and SSL connection properties on the pool; otherwise it only logs a
 * warning. main is a standalone check that builds a pool from a properties file, runs a trivial
 * query and deletes its scratch folder.
 */
package oracle.dbtools.common.config.db;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Security;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.headers.HasHttpEntityVersion;
import oracle.dbtools.common.headers.HttpEntityVersion;
import oracle.dbtools.common.util.ConfigFiles;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.IOStreamsProvider;
import oracle.dbtools.common.util.SortedProperties;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.raptor.utils.TCPTNSEntry;
import oracle.dbtools.raptor.utils.TNSHelper;
import oracle.security.pki.OraclePKIProvider;
import oracle.ucp.jdbc.PoolDataSource;
import oracle.ucp.jdbc.PoolDataSourceFactory;

public class DatabasePoolWallet {
	private final Log log;
	private final PoolDataSource pds;
	private final IOStreams streams;

	private final Path walletCacheFolder;

	/**
	 * Names of files inside the unpacked wallet: the auto-login store used as both key store and
	 * trust store, and the alias file searched for the service.
	 */
	private static final String AUTO_LOGIN_WALLET = "cwallet.sso";
	private static final String TNS_NAMES_ORA = "tnsnames.ora";

	DatabasePoolWallet(final Log log, final IOStreams streams, final Path walletCacheFolder, final PoolDataSource pds) {
		this.log = log;
		this.streams = streams;
		this.walletCacheFolder = walletCacheFolder;
		this.pds = pds;
	}

	/**
	 * Returns this in every case, including when nothing is configured or no URL is found. Staging
	 * must come before findURL, because the lookup reads tnsnames.ora from the folder that staging
	 * writes.
	 */
	DatabasePoolWallet configure(final Configuration conf, final Properties connectionProperties) throws IOException, SQLException {
		final String base64EncodedWalletZipBytes = conf.get("db.wallet.zip");
		final String databaseWalletService = conf.get("db.wallet.zip.service");
		if (base64EncodedWalletZipBytes != null && databaseWalletService != null) {
			final HttpEntityVersion resourceVersion = entityVersion(conf);

			log.finest("Connecting to database using disk based wallet: " + walletCacheFolder + ", with service: " + databaseWalletService);

			final Path walletPath = stageWalletFiles(base64EncodedWalletZipBytes, resourceVersion);

			final String jdbcURL = findURL(walletCacheFolder, databaseWalletService);

			// On a missing service the URL and connection properties already on the pool are left
			// as they were.
			if (jdbcURL == null)
				log.warning("Could not find a matching JDBC URL for the service named: " + databaseWalletService);

			else {
				pds.setURL(jdbcURL);

				// User and password are copied into the connection properties only when present,
				// so a missing value leaves any existing property entry in place.
				final String user = conf.get("db.username");
				if (user != null)
					connectionProperties.setProperty("user", user);

				final String password = conf.getPassword("db.password");
				if (password != null)
					connectionProperties.setProperty("password", password);

				// Key store and trust store both point at the same auto-login file with store type
				// SSO. The server DN must match, and TLS 1.2 is requested.
				connectionProperties.setProperty("oracle.net.ssl_server_dn_match", "true");
				connectionProperties.setProperty("oracle.net.ssl_version", "1.2");
				connectionProperties.setProperty("javax.net.ssl.keyStoreType", "SSO");
				connectionProperties.setProperty("javax.net.ssl.keyStore", walletPath.toString());
				connectionProperties.setProperty("javax.net.ssl.trustStoreType", "SSO");
				connectionProperties.setProperty("javax.net.ssl.trustStore", walletPath.toString());

				pds.setConnectionProperties(connectionProperties);
			}
		}

		return this;
	}

	/**
	 * Configurations that do not expose an entity version get NO_VERSION, which is then compared
	 * with the version recorded in the folder.
	 */
	private HttpEntityVersion entityVersion(final Configuration conf) {
		if (conf instanceof HasHttpEntityVersion)
			return ((HasHttpEntityVersion)conf).entityVersion();

		return HttpEntityVersion.NO_VERSION;
	}

	/**
	 * Parses tnsnames.ora in the given folder and returns the JDBC URL of the first entry whose
	 * name equals the service exactly, with case counting. It returns null when no entry matches.
	 */
	private String findURL(final Path walletCacheFolder, final String service) throws IOException {
		final Path tnsNamesOra = walletCacheFolder.resolve(TNS_NAMES_ORA);
		final List<TCPTNSEntry> tnsNames = TNSHelper.parseTnsFile(tnsNamesOra.toFile());
		for (final TCPTNSEntry tnsName : tnsNames)
			if (service.equals(tnsName.getName()))
				return tnsName.getJDBCUrl();

		return null;
	}

	/**
	 * Returns the path of the auto-login wallet file even when unpacking was skipped; it does not
	 * check that the file exists.
	 */
	private Path stageWalletFiles(final String base64EncodedWalletZipBytes, final HttpEntityVersion resourceVersion) throws IOException {
		// Unpacking runs only when the recorded version differs, so an unchanged wallet is written
		// once; the new version is recorded only after extraction completes.
		final HttpEntityVersion existingVersion = HttpEntityVersion.read(walletCacheFolder);
		if (!existingVersion.matches(resourceVersion)) {
			Files.mkdirs(walletCacheFolder);

			// The basic Base64 decoder rejects characters outside its alphabet, so line breaks in
			// the configured value make decode throw IllegalArgumentException.
			final byte[] decoded = Base64.getDecoder().decode(base64EncodedWalletZipBytes);
			final ByteArrayInputStream bytes = new ByteArrayInputStream(decoded);
			try(final ZipInputStream zip = new ZipInputStream(bytes)) {
				ZipEntry entry = zip.getNextEntry();

				while (entry != null) {
					// Normalizing removes ".." segments so the prefix check below compares real
					// locations. For example, an entry named "../x" lands in the folder's parent
					// and is skipped.
					final Path path = walletCacheFolder.resolve(entry.getName()).normalize();
					// entries must not escape the wallet folder
					if (!path.startsWith(walletCacheFolder.normalize()))
						log.warning("Skipped wallet entry outside the wallet folder: " + entry.getName());
					else if (entry.isDirectory()) {
						Files.mkdirs(path);
						log.finest("Created wallet folder" + path);
					}
					else try(final OutputStream out = Files.outputStream(path)) {
						// ZipInputStream signals end of stream at the end of the current entry, so
						// only this entry's bytes are copied into the file.
						streams.copy(zip, out);
						log.finest("Wrote wallet file" + path);
					}

					zip.closeEntry();

					entry = zip.getNextEntry();
				}

			}
			resourceVersion.write(walletCacheFolder);
		}

		final Path walletPath = walletCacheFolder.resolve(AUTO_LOGIN_WALLET);
		return walletPath;
	}

	/**
	 * Takes a configuration file path as its first argument. It registers the PKI provider so SSO
	 * wallets can be read, and uses target/wallet-cache-folder, which it deletes both before the
	 * run and in the finally block.
	 */
	public static void main(final String ... args) throws Exception {
		Security.addProvider(new OraclePKIProvider());

		final Path confFile = Paths.get(args[0]);
		final Path walletCacheFolder = Paths.get("target", "wallet-cache-folder");
		Files.delete(walletCacheFolder);

		Files.mkdirs(walletCacheFolder);
		try {

			final SortedProperties props = new SortedProperties();
			ConfigFiles.load(props, confFile);

			final ConfigurationMap conf = new ConfigurationMap(props);

			final Log log = FallbackLog.log();
			final IOStreams streams = IOStreamsProvider.getInstance();

			final PoolDataSource pds = PoolDataSourceFactory.getPoolDataSource();
			// Uses the default connection factory type rather than one chosen from the
			// configuration as createPool does.
			ConnectionFactoryType.DEFAULT.configure(pds, conf);

			final DatabasePoolWallet wallet = new DatabasePoolWallet(log, streams, walletCacheFolder, pds);

			final Properties connectionProperties = new Properties();
			wallet.configure(conf, connectionProperties);

			// Opening a connection and running a one-row query checks that the staged wallet and
			// URL really connect; any failure propagates out of main after the folder is deleted.
			try (final Connection conn = pds.getConnection()) {
				try(final PreparedStatement ps = conn.prepareStatement("select 1 from dual")) {
					try(final ResultSet rs = ps.executeQuery()) {
						rs.next();
						rs.getInt(1);
					}
				}
			}

		}
		finally {
			Files.delete(walletCacheFolder);
		}
	}
}
