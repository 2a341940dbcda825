/*
 * Drives DatabasePools over settings files in a temporary folder, where defaults.xml supplies
 * shared values and each conf/<name>.xml defines one pool. Pools are created on first request, and
 * a failed pool stays failed until the invalid-pool timeout has passed on the injected clock. An
 * update replaces the affected pool, and shutdown removes every pool from the UCP manager. The
 * same folder also feeds startup validation, and DatabaseURLs is checked for each connection type.
 */
package oracle.dbtools.common.config.db;

import static oracle.dbtools.common.config.db.Fixtures.id;
import static oracle.dbtools.common.config.db.Fixtures.write;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.common.jdbc.ConfigurationDoesNotExistException;
import oracle.dbtools.common.jdbc.ConnectionPoolConfigurationException;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.ucp.Connections;
import oracle.dbtools.common.util.IOStreamsProvider;
import oracle.dbtools.common.util.Passwords;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.conf.rest.ConfigurationSerializer;
import oracle.dbtools.common.zip.ZipBuilder;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.ucp.admin.UniversalConnectionPoolManagerImpl;

class DatabasePoolsTest {

  @TempDir
  Path dir;
  /**
   * Collects log lines as "LEVEL message" so assertions can look for exact text.
   */
  final Fixtures.RecordingLog log = new Fixtures.RecordingLog();
  /**
   * Mutable clock in nanoseconds, read by the lambda passed to DatabasePools; tests add to it to
   * move time forward.
   */
  final long[] now = { 0 };

  DataSourceConfigurationsProvider confs() {
    return new DataSourceConfigurationsProvider(log, IOStreamsProvider.getInstance(), dir);
  }

  /**
   * The 10 second duration is the invalid-pool timeout that now[0] must pass before a failed pool
   * is tried again.
   */
  DatabasePools pools(final DataSourceConfigurationsProvider confs) {
    return new DatabasePools(log, () -> now[0], IOStreamsProvider.getInstance(), confs, new DatabaseURLs(),
        new PoolManager(log, null), new Connections(), new TimeDuration(10, TimeUnit.SECONDS), dir.toString());
  }

  /**
   * Runs sql on a connection borrowed from the pool and returns the first column of the first row;
   * both are closed before returning.
   */
  static int query(final DatabasePool pool, final String sql) throws SQLException {
    try (Connection c = pool.dataSource().getConnection(); ResultSet rs = c.createStatement().executeQuery(sql)) {
      rs.next();
      return rs.getInt(1);
    }
  }

  /**
   * Names of every pool the UCP manager still holds, used to tell whether a replaced or shut down
   * pool was destroyed.
   */
  static List<String> poolNames() throws Exception {
    return Arrays.asList(UniversalConnectionPoolManagerImpl.getUniversalConnectionPoolManager().getConnectionPoolNames());
  }

  @Test
  void poolsLoadFailReloadAndShutDown() throws Exception {
    write(dir.resolve("defaults.xml"), "db.hostname", "localhost", "db.servicename", "d1svc");
    // Pool apex has a proxy block list "hr, Scott", two acquire retries and a back-off of 1, which
    // the labelled connections below exercise.
    write(dir.resolve("conf/apex.xml"), "db.connectionType", "customurl", "db.customURL", "jdbc:h2:mem:d1rest",
        "db.username", "sa", "db.proxyBlackList", "hr, Scott", "db.acquireRetryCount", "2", "db.aquireBackOffInterval", "1");
    // DB_CLOSE_DELAY=-1 keeps this in-memory H2 database alive after the setup connection closes,
    // so the pool_config table created below survives.
    write(dir.resolve("conf/apex_al.xml"), "db.connectionType", "customurl", "db.customURL", "jdbc:h2:mem:d1al;DB_CLOSE_DELAY=-1", "db.username", "sa");
    // The password is stored in the encoded form from Passwords.goingOut behind an "@" prefix; the
    // pool must still log in as scott/tiger.
    write(dir.resolve("conf/basic.xml"), "db.username", "scott", "db.password", "@" + Passwords.goingOut("tiger".toCharArray()));
    write(dir.resolve("conf/late.xml"), "db.username", "late", "db.password", "pw");
    try (Connection c = DriverManager.getConnection("jdbc:h2:mem:d1al;DB_CLOSE_DELAY=-1", "sa", "")) {
      c.createStatement().execute("create table pool_config(id int); insert into pool_config values (1), (2)");
    }
    final DatabasePools pools = pools(confs());

    final DatabasePool apex = pools.dataSource(id("apex"));
    // The pool loads even though it reports no APEX workspaces, which is only logged as SEVERE.
    assertTrue(log.has("SEVERE *** The pool named: apex|ORDS_PUBLIC_USER is reporting no APEX workspaces"));
    assertEquals(1, query(apex, "select 1 from dual"));
    final Properties labels = new Properties();
    labels.setProperty(Connections.SCHEMA, "scott");
    // Schema scott matches "Scott" in the block list despite the case, so the labelled borrow is
    // refused.
    assertThrows(SQLException.class, () -> apex.dataSource().getConnection(labels).close());
    labels.setProperty(Connections.SCHEMA, "public");
    labels.setProperty(Connections.CONTAINER, "nope");
    assertThrows(SQLException.class, () -> apex.dataSource().getConnection(labels).close());
    // A bad container label makes the borrow retry; with acquireRetryCount 2 the last warning
    // reads "Retry 2 of 2".
    assertTrue(log.has("WARNING Retry 2 of 2 in 2 ms"));

    final DatabasePool basic = pools.dataSource(id("basic"));
    assertEquals(1, query(basic, "select 1 from dual"));
    assertThrows(ConfigurationDoesNotExistException.class, () -> pools.dataSource(id("nope")));
    assertThrows(ConnectionPoolConfigurationException.class, () -> pools.dataSource(id("late")));
    try (Connection c = basic.dataSource().getConnection()) {
      c.createStatement().execute("create user late password 'pw'");
    }
    // Creating the user is not enough: the earlier failure is kept until the invalid-pool timeout
    // has passed.
    assertThrows(ConnectionPoolConfigurationException.class, () -> pools.dataSource(id("late")));
    assertFalse(pools.isValid(id("late"), true));
    assertTrue(pools.toString().contains("late|ORDS_PUBLIC_USER: oracle.dbtools.common.jdbc.ConnectionPoolConfigurationException"));
    // 11 seconds is past the 10 second timeout, so the next request builds the pool again and
    // succeeds.
    now[0] += TimeUnit.SECONDS.toNanos(11);
    assertEquals(1, query(pools.dataSource(id("late")), "select 1 from dual"));
    assertTrue(pools.isValid(id("late"), true) && pools.validity(id("apex")).isValid());
    // Validity is tracked per pool type, so the LOCAL variant of apex, never requested, has none.
    assertNull(pools.validity(id("apex").modify().poolType(PoolType.LOCAL).build()));
    assertTrue(pools.toString().contains("apex|ORDS_PUBLIC_USER: valid"));

    // An update rewrites apex.xml with a new URL; after finish, the next request returns a new
    // pool on d1rest2 and the old UCP pool is gone from the manager.
    final ConfigurationSerializer.Updater update = pools.startUpdate();
    final String apexXml = Files.readString(dir.resolve("conf/apex.xml")).replace("d1rest", "d1rest2");
    update.storeConfigurationResource("conf/apex.xml", new ByteArrayInputStream(apexXml.getBytes()));
    update.finish();
    final DatabasePool apex2 = pools.dataSource(id("apex"));
    assertEquals("jdbc:h2:mem:d1rest2", apex2.conf().get("db.customURL"));
    assertFalse(poolNames().contains(apex.dataSource().getConnectionPoolName()));
    assertEquals(1, query(apex2, "select 1 from dual"));
    assertTrue(poolNames().contains(apex2.dataSource().getConnectionPoolName()));
    pools.shutdown();
    assertFalse(poolNames().contains(apex2.dataSource().getConnectionPoolName()));
    assertFalse(poolNames().contains(basic.dataSource().getConnectionPoolName()));
  }

  @Test
  void walletPoolReachesTheAliasService() throws Exception {
    // Table alias_only exists only in d1alias, so counting its rows proves the pool went through
    // wallet alias w rather than the d1basic default.
    try (Connection c = DriverManager.getConnection("jdbc:oracle:thin:@//localhost/d1alias", "wu", "wp")) {
      c.createStatement().execute("create table alias_only(id int)");
    }
    final ByteArrayOutputStream zip = new ByteArrayOutputStream();
    try (ZipBuilder z = new ZipBuilder(zip)) {
      z.addEntry("tnsnames.ora", new ByteArrayInputStream("w = (DESCRIPTION=(CONNECT_DATA=(SERVICE_NAME=d1alias)))\n".getBytes()));
      z.addEntry("cwallet.sso", new ByteArrayInputStream(new byte[] { 1 }));
    }
    write(dir.resolve("defaults.xml"), "db.hostname", "localhost", "db.servicename", "d1basic");
    write(dir.resolve("conf/w.xml"), "db.username", "wu", "db.password", "wp", "db.wallet.zip", Base64.getEncoder().encodeToString(zip.toByteArray()), "db.wallet.zip.service", "w");
    final DatabasePools pools = pools(confs());
    final DatabasePool pool = pools.dataSource(id("w"));
    assertEquals(0, query(pool, "select count(*) from alias_only"));
    // The wallet is unpacked into a folder named after the UCP pool inside the configuration
    // folder.
    assertTrue(Files.exists(dir.resolve(pool.dataSource().getConnectionPoolName()).resolve("tnsnames.ora")));
    pools.shutdown();
  }

  @Test
  void startupValidationLogsEachPool() throws Exception {
    new DataSourceValidation(log, List.of(confs()), new DataSourceIdentifiers(List.of(), () -> 0)).startup();
    assertTrue(log.has("INFO No pools configured yet"));
    write(dir.resolve("defaults.xml"), "db.connectionType", "customurl", "db.username", "sa");
    write(dir.resolve("conf/good.xml"), "db.customURL", "jdbc:h2:mem:d1good");
    // No driver accepts this URL, so the pool is logged as invalid and ignored rather than making
    // startup throw.
    write(dir.resolve("conf/bad.xml"), "db.customURL", "jdbc:none:x");
    final DataSourceConfigurationsProvider confs = confs();
    new DataSourceValidation(log, List.of(confs), new DataSourceIdentifiers(List.of(pools(confs)), () -> 0)).startup();
    assertTrue(log.has("FINE The pool named: good|ORDS_PUBLIC_USER is valid"));
    assertTrue(log.has("WARNING The pool named: bad|ORDS_PUBLIC_USER is invalid and will be ignored: The pool named: "
        + "bad|ORDS_PUBLIC_USER is not correctly configured, error: No suitable driver"));
  }

  @Test
  void urlsPerConnectionType() throws Exception {
    final DatabaseURLs urls = new DatabaseURLs();
    // Basic settings fill in the default port 1521 and the thin driver.
    assertEquals("jdbc:oracle:thin:@//h:1521/s", urls.getURL(ConfigurationMap.from("db.hostname", "h", "db.servicename", "s")));
    assertEquals("jdbc:oracle:oci8:@h:2:x",
        urls.getURL(ConfigurationMap.from("db.hostname", "h", "db.port", "2", "db.sid", "x", "jdbc.DriverType", "oci8")));
    assertEquals("jdbc:h2:mem:u", urls.getURL(ConfigurationMap.from("db.connectionType", "customurl", "db.customURL", "jdbc:h2:mem:u")));
    // The file has a comment line, an alias B without CONNECT_DATA, and alias A1 spread over three
    // lines.
    Files.writeString(dir.resolve("tnsnames.ora"), "# aliases\nB = (DESCRIPTION=(SID=b))\nA1 =\n (DESCRIPTION =\n  (CONNECT_DATA=(SERVICE_NAME=s)))\n");
    // The alias is found ignoring case ("a1" for A1), and its description is returned with the
    // whitespace removed.
    assertEquals("jdbc:oracle:thin:@(DESCRIPTION=(CONNECT_DATA=(SERVICE_NAME=s)))", urls.getURL(ConfigurationMap.from(
        "db.connectionType", "tns", "db.tnsDirectory", dir.toString(), "db.tnsAliasName", "a1")));
    assertThrows(SQLException.class, () -> urls.getURL(ConfigurationMap.from(
        "db.connectionType", "tns", "db.tnsDirectory", dir.toString(), "db.tnsAliasName", "c")));
    assertThrows(SQLException.class, () -> urls.getURL(ConfigurationMap.from("db.connectionType", "ldap")));
  }
}
