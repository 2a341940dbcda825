/*
 * Tests LocalPoolLocator and JDBCPoolCache together. Each subfolder holding a pool.xml becomes one
 * LOCAL pool, identified by its lowercased folder name, and the global settings fill in what
 * pool.xml lacks. A cwallet.sso credential that matches the pool's host, service and user supplies
 * its password. The cache returns the same JDBCPool until shutdown and then builds a new one. A
 * refused login surfaces as ConnectionPoolConfigurationException, and a locator with no
 * configuration surfaces as ConfigurationDoesNotExistException.
 */
package oracle.dbtools.jdbc.pools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.config.db.DatabaseURLs;
import oracle.dbtools.common.config.db.PoolManager;
import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.jdbc.ConfigurationDoesNotExistException;
import oracle.dbtools.common.jdbc.ConnectionPoolConfigurationException;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.timing.SystemTimingClock;
import oracle.dbtools.common.ucp.Connections;
import oracle.dbtools.common.util.IOStreamsProvider;
import oracle.dbtools.common.util.Passwords;
import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.jdbc.pools.local.LocalPoolLocator;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.conf.TimeDuration;

class JDBCPoolCacheTest {
  @TempDir
  Path dir;

  /**
   * Settings shared by every pool folder; each pool.xml adds the service name and, in two tests,
   * the password.
   */
  private final Configuration global = ConfigurationMap.from("db.hostname", "localhost", "db.username", "ADMIN");

  /**
   * Arguments alternate key and value; the folder is created when missing and the file is always
   * named pool.xml.
   */
  static void poolXml(Path folder, String... pairs) throws Exception {
    Properties props = new Properties();
    for (int i = 0; i < pairs.length; i += 2) {
      props.setProperty(pairs[i], pairs[i + 1]);
    }
    Files.createDirectories(folder);
    try (OutputStream out = Files.newOutputStream(folder.resolve("pool.xml"))) {
      props.storeToXML(out, null);
    }
  }

  /**
   * Every test builds its own cache, so pools made in one test do not reach another.
   */
  private JDBCPoolCache cache() {
    return new JDBCPoolCache(FallbackLog.log(), new SystemTimingClock(), IOStreamsProvider.getInstance(), new DatabaseURLs(),
        new Connections(), new PoolManager(FallbackLog.log(), null), new TimeDuration(1, TimeUnit.MINUTES),
        dir.resolve("wallets").toString());
  }

  @Test
  void localPoolFolderGivesCachedPool() throws Exception {
    // No connection is opened beforehand, so the pool's first login creates the localsales
    // database with the wallet's ADMIN/secret.
    poolXml(dir.resolve("Sales"), "db.servicename", "localsales");
    try (OutputStream out = Files.newOutputStream(dir.resolve("Sales/cwallet.sso"))) {
      Wallet.builder().add("localhost:1521/localsales", "ADMIN", "secret").build().write(out);
    }
    // A folder without pool.xml yields no locator, hence the expected size of 1.
    Files.createDirectories(dir.resolve("other"));
    List<LocalPoolLocator> locators = LocalPoolLocator.locators(global, dir);
    assertEquals(1, locators.size());
    LocalPoolLocator sales = locators.get(0);
    assertEquals(new DataSourceIdentifier.Builder().poolType(PoolType.LOCAL).pool("sales").build(), sales.id());
    // The wallet entry for localhost:1521/localsales and ADMIN becomes conf's password, written as
    // "@" followed by Passwords.goingOut of the secret, while the hostname still comes from
    // global.
    assertEquals("@" + Passwords.goingOut("secret".toCharArray()), sales.conf().get("db.password"));
    assertEquals("localhost", sales.conf().get("db.hostname"));

    JDBCPoolCache cache = cache();
    JDBCPool pool = cache.pool(sales);
    try (Connection conn = pool.pool().dataSource().getConnection();
        ResultSet rs = conn.createStatement().executeQuery("select 1 from dual")) {
      assertTrue(rs.next());
    }
    // Repeating the lookup for the same locator returns the cached pool; after shutdown the lookup
    // builds a new one.
    assertSame(pool, cache.pool(sales));
    cache.shutdown();
    assertNotSame(pool, cache.pool(sales));
  }

  @Test
  void walletWithoutThePoolsPasswordKeepsPoolXmlPassword() throws Exception {
    // Creates localown with password own; the wallet's only credential is for localother, so it
    // must not apply, and the pool logs in with pool.xml's password.
    DriverManager.getConnection("jdbc:oracle:thin:@//localhost:1521/localown", "ADMIN", "own").close();
    poolXml(dir.resolve("own"), "db.servicename", "localown", "db.password", "own");
    try (OutputStream out = Files.newOutputStream(dir.resolve("own/cwallet.sso"))) {
      Wallet.builder().add("localhost:1521/localother", "ADMIN", "secret").build().write(out);
    }
    JDBCPoolCache cache = cache();
    try (Connection conn = cache.pool(LocalPoolLocator.locators(global, dir).get(0)).pool().dataSource().getConnection()) {
      assertTrue(conn.isValid(1));
    }
    cache.shutdown();
  }

  @Test
  void poolErrorsAreMapped() throws Exception {
    // The database exists with password right, so pool.xml's wrong password makes pool creation
    // fail.
    DriverManager.getConnection("jdbc:oracle:thin:@//localhost:1521/localrefused", "ADMIN", "right").close();
    poolXml(dir.resolve("refused"), "db.servicename", "localrefused", "db.password", "wrong");
    JDBCPoolCache cache = cache();
    LocalPoolLocator refused = LocalPoolLocator.locators(global, dir).get(0);
    assertThrows(ConnectionPoolConfigurationException.class, () -> cache.pool(refused));

    // A conf() of null stands for a pool with no configuration.
    JDBCPoolLocator unconfigured = new JDBCPoolLocator() {
      public DataSourceIdentifier id() {
        return new DataSourceIdentifier.Builder().poolType(PoolType.LOCAL).pool("none").build();
      }
      public Configuration conf() {
        return null;
      }
      public JDBCPoolFilter poolFilter() {
        return null;
      }
    };
    assertThrows(ConfigurationDoesNotExistException.class, () -> cache.pool(unconfigured));
  }
}
