/*
 * Checks that targets built from a pool folder connect to the requested container or schema and
 * refuse blocked schemas and unknown containers. It also checks that they register their
 * connection and helpers when injected, and that they resolve child targets by container name or
 * service suffix.
 */
package oracle.dbtools.common.pools;

import static oracle.dbtools.common.config.db.PoolsFixture.conf;
import static oracle.dbtools.common.config.db.PoolsFixture.database;
import static oracle.dbtools.common.di.DependencyConstraints.NO_CONSTRAINTS;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.EnumSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.config.db.PoolsFixture;
import oracle.dbtools.common.config.db.SchemaConnectionFactory;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.jdbc.provider.DataSourceProvider;
import oracle.dbtools.common.jdbc.provider.LegacyDataSourceTargets;
import oracle.dbtools.common.util.Iterables;
import oracle.ucp.jdbc.PoolDataSource;

class DataSourceTargetsProviderTest {
  @TempDir
  Path dir;
  PoolsFixture fx;

  @AfterEach
  void shutdown() {
    fx.pools.shutdown();
  }

  /**
   * Returns the first column of the first row as text, closing the connection afterwards.
   */
  static String query(DataSourceTarget target, String sql) throws SQLException {
    try (Connection conn = target.getConnection(); ResultSet rs = conn.createStatement().executeQuery(sql)) {
      rs.next();
      return rs.getString(1);
    }
  }

  /**
   * Writes one pool db over a new container database, blocking proxy to public and allowing one
   * acquire retry, and keeps the fixture in fx so it is shut down after the test.
   */
  PoolsFixture pools(String db) throws Exception {
    conf(dir, "defaults.xml", "db.connectionType", "customurl", "db.customURL", database(db, true), "db.username",
        "ORDS_PUBLIC_USER", "db.password", "pw", "db.proxyBlackList", "public", "db.acquireRetryCount", "1");
    conf(dir, "conf/db.xml");
    return fx = new PoolsFixture(dir);
  }

  @Test
  void targetsConnectToTheirContainerOrSchema() throws Exception {
    // Registers the fixture's targets and pools before the argument-less LegacyDataSourceTargets
    // is built and used.
    LegacyDataSourceTargets.setup(Services.builder().set(DataSourceTargets.class, pools("d2targets").targets)
        .set(DataSourceProvider.class, fx.pools).build());
    DataSourceTargets targets = new LegacyDataSourceTargets();
    String conName = "select sys_context('userenv', 'con_name') from dual";
    // Without a container, the target stays in CDB$ROOT.
    assertEquals("CDB$ROOT", query(targets.builder(PoolType.ORDS_PUBLIC_USER, "db").build(), conName));
    DataSourceTarget sales = targets.builder(PoolType.ORDS_PUBLIC_USER, "db").container("SALES").build();
    assertEquals("SALES", query(sales, conName));
    assertEquals("HR", query(targets.builder(PoolType.ORDS_PUBLIC_USER, "db").schema("hr").build(), "select current_schema from dual"));
    // Public is blocked even though the block list has it in lower case.
    assertThrows(SQLException.class, () -> targets.builder(PoolType.ORDS_PUBLIC_USER, "db").schema("Public").build().getConnection());
    // HR is a schema, not a container, so switching to it fails with error code 65011.
    assertEquals(65011, assertThrows(SQLException.class,
        () -> targets.target(sales.id().modify().container("HR").build()).getConnection()).getErrorCode());

    Services.Builder services = Services.builder();
    // Injection opens a connection and registers it with the target, its descriptor and a
    // PoolDataSource; the caller must close the connection.
    Connection conn = sales.inject(services, EnumSet.of(NO_CONSTRAINTS));
    Services built = services.build();
    assertSame(conn, Iterables.first(built.acquireAll(Connection.class, NO_CONSTRAINTS)));
    assertSame(sales, Iterables.first(built.acquireAll(SchemaConnectionFactory.class, NO_CONSTRAINTS)));
    assertEquals(sales.connectionDescriptor(), Iterables.first(built.acquireAll(ConnectionDescriptor.class, NO_CONSTRAINTS)));
    assertNotNull(Iterables.first(built.acquireAll(PoolDataSource.class, NO_CONSTRAINTS)));
    conn.close();
    Services.Builder none = Services.builder();
    // An unknown pool injects nothing and returns null.
    assertNull(targets.builder(PoolType.ORDS_PUBLIC_USER, "nosuch").build().inject(none, EnumSet.of(NO_CONSTRAINTS)));
    assertNull(Iterables.first(none.build().acquireAll(PoolDataSource.class, NO_CONSTRAINTS)));
  }

  @Test
  void resolveByContainerOrServiceSuffix() throws Exception {
    DataSourceTargets targets = pools("d2resolve").targets;
    // svc.xml is written after the fixture is built, and the test expects the targets to find it.
    conf(dir, "conf/svc.xml", "db.connectionType", "basic", "db.hostname", "localhost", "db.servicename", "d2resolve",
        "db.serviceNameSuffix", "_d2svc");
    DataSourceTarget cdb = targets.target(DataSourceIdentifier.builder("db").build());
    DataSourceTarget sales = cdb.resolve("sales");
    assertEquals("SALES", sales.id().container());
    assertEquals("SALES", query(sales, "select sys_context('userenv', 'con_name') from dual"));
    // With a service suffix, resolve turns "sales" into service sales_d2svc instead of a
    // container.
    assertEquals("sales_d2svc", targets.builder(PoolType.ORDS_PUBLIC_USER, "svc").build().resolve("sales").id().service());
    // An empty name, or resolving again from a container target, gives null.
    assertNull(cdb.resolve(""));
    assertNull(sales.resolve("sales"));
  }
}
