/*
 * Authenticates database users through pools set up over new databases for each test. Pool any
 * allows any schema, rest allows only REST-enabled target schemas, none allows nothing, and cdb
 * allows any schema over a database with containers. Roles come from the user_role_privs view the
 * fixture defines, where only HR holds DBA.
 */
package oracle.dbtools.common.jdbc.auth;

import static oracle.dbtools.common.config.db.PoolsFixture.conf;
import static oracle.dbtools.common.config.db.PoolsFixture.database;
import static oracle.dbtools.common.jdbc.auth.JDBCAuthenticationMode.*;
import static oracle.dbtools.common.pools.PoolType.ORDS_PUBLIC_USER;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.common.config.db.PoolsFixture;
import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.common.pools.SchemaType;
import oracle.dbtools.conf.ConfigurationMap;

class JDBCAuthenticatedSchemasTest {
  @TempDir
  Path dir;
  /**
   * Static counter, so each test gets databases with new names instead of ones left by an earlier
   * test.
   */
  static int n;
  PoolsFixture fx;
  JDBCAuthenticatedSchemas schemas = new JDBCAuthenticatedSchemas(FallbackLog.log(), new RoleBasedPrincipals());

  @BeforeEach
  void pools() throws Exception {
    String db = database("d2auth" + n++, false);
    conf(dir, "defaults.xml", "db.connectionType", "customurl", "db.customURL", db, "db.username", "ORDS_PUBLIC_USER", "db.password", "pw");
    conf(dir, "conf/any.xml", "jdbc.auth.enabled", "true");
    conf(dir, "conf/none.xml");
    conf(dir, "conf/rest.xml", "restEnabledSql.active", "true");
    // The cdb pool overrides the shared URL with a database that has a SALES container.
    conf(dir, "conf/cdb.xml", "jdbc.auth.enabled", "true", "db.customURL", database("d2authcdb" + n, true));
    fx = new PoolsFixture(dir);
  }

  @AfterEach
  void shutdown() {
    fx.pools.shutdown();
  }

  DataSourceTarget.Builder target(String pool) {
    return fx.targets.builder(ORDS_PUBLIC_USER, pool);
  }

  /**
   * Authenticates twice: first to get the schema for the target, then the user inside it. Returns
   * that user's roles, or null when the target refuses the user.
   */
  Set<String> roles(DataSourceTarget.Builder target, String user, String password) {
    JDBCAuthenticatedSchema schema = schemas.authenticate(target.build(), user, password);
    return schema == null ? null : schema.authenticate(user, password).roles();
  }

  @Test
  void databaseUsersAuthenticate() {
    assertEquals(List.of("SQL Developer", "SQL Administrator"), List.copyOf(roles(target("any"), "hr", "hr")));
    // The callback form fills the name and then the password in that order, and a success gives a
    // proxy connection.
    assertTrue(schemas.authenticate(target("any").build(), callbacks -> {
      ((NameCallback) callbacks[0]).setName("HR");
      ((PasswordCallback) callbacks[1]).setPassword("hr".toCharArray());
    }).isProxyConnection());
    // Authentication is refused on the container database, whether through the cdb pool or through
    // a SALES container on pool any.
    assertNull(roles(target("cdb"), "hr", "hr"));
    assertNull(roles(target("any").container("SALES"), "hr", "hr"));
    assertNull(roles(target("any"), "scott", "wrong"));
    // A valid user without DBA authenticates with an empty role set.
    assertEquals(Set.of(), roles(target("any"), "scott", "tiger"));
  }

  @Test
  void onlyTheTargetsSchemaInAnEnabledModeAuthenticates() {
    DataSourceTarget.Builder scott = target("rest").schema("scott").schemaType(SchemaType.ORDS);
    assertNull(roles(target("rest"), "hr", "hr"));
    assertNull(roles(scott, "scott", "tiger"));
    // HR succeeds only with its own schema and a schema type set; scott fails even with a type, as
    // it is not in rest_schemas.
    assertNull(roles(target("rest").schema("hr"), "hr", "hr"));
    assertNull(roles(scott, "hr", "hr"));
    assertNotNull(roles(target("rest").schema("hr").schemaType(SchemaType.ORDS_AND_APEX), "hr", "hr"));
    assertNull(roles(target("none").schema("hr").schemaType(SchemaType.ORDS), "hr", "hr"));
    // jdbc.auth.enabled outranks restEnabledSql.active, and with neither set the mode is disabled.
    assertEquals(ANY_SCHEMA, authenticationMode(ConfigurationMap.from("jdbc.auth.enabled", "true", "restEnabledSql.active", "true")));
    assertEquals(ENABLED_SCHEMAS, authenticationMode(ConfigurationMap.from("restEnabledSql.active", "true")));
    assertEquals(DISABLED, authenticationMode(ConfigurationMap.from()));
  }

  @Test
  void theCachedUserIsCheckedAgain() {
    assertNotNull(roles(target("any"), "hr", "hr"));
    // A user that authenticated before is checked again, so a wrong password is still refused.
    assertNull(schemas.authenticate(target("any").build(), "HR", "wrong"));
    assertNotNull(schemas.authenticate(target("any").build(), "HR", "hr"));
  }
}
