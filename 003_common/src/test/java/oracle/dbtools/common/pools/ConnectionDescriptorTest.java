/*
 * Reads ConnectionDescriptor from live connections: a plain database, a container database at its
 * root and after switching to SALES, one that fails the con_name query, and a non-Oracle H2
 * database. Each descriptor's toString and supported features are compared.
 */
package oracle.dbtools.common.pools;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.conf.ConfigurationMap;

class ConnectionDescriptorTest {

  static Connection thin(final String service) throws SQLException {
    return DriverManager.getConnection("jdbc:oracle:thin:@//localhost:1521/" + service, "ords_public_user", "pw");
  }

  @Test
  void descriptorsOfTheDatabase() throws Exception {
    try (Connection setup = thin("d1cdb")) {
      // The test expects these V$CONTAINERS rows to mark d1cdb as a container database, with root
      // CDB$ROOT and container SALES.
      setup.createStatement().execute("create table \"V$CONTAINERS\"(name varchar(30)); insert into \"V$CONTAINERS\" values ('CDB$ROOT'), ('SALES')");
    }
    try (Connection nc = thin("d1nc"); Connection cdb = thin("d1cdb"); Connection h2 = DriverManager.getConnection("jdbc:h2:mem:d1h2")) {
      final String user = "schema=ORDS_PUBLIC_USER, type=ORACLE]";
      final ConnectionDescriptor plain = ConnectionDescriptor.descriptor(nc, null);
      assertEquals("ConnectionDescriptor [oracleType=NON_CONTAINER, " + user, plain.toString());
      assertTrue(plain.supportsSchemaResolution() && plain.supportsMetadataLookup() && plain.supportsSchemaProxy());
      assertFalse(plain.supportsContainerSwitch());

      final ConnectionDescriptor root = ConnectionDescriptor.descriptor(cdb, null);
      assertEquals("ConnectionDescriptor [container=CDB$ROOT, oracleType=CDB, " + user, root.toString());
      assertTrue(root.supportsContainerSwitch() && !root.supportsSchemaResolution());
      // An empty db.serviceNameSuffix turns the container switch off.
      assertFalse(ConnectionDescriptor.descriptor(cdb, ConfigurationMap.from("db.serviceNameSuffix", "")).supportsContainerSwitch());
      // The descriptor derived for container SALES must equal the one read after the session
      // itself switches to SALES.
      final ConnectionDescriptor sales = root.schema(DataSourceIdentifier.builder("p").container("SALES").build());
      cdb.createStatement().execute("alter session set container = SALES");
      assertEquals(sales, ConnectionDescriptor.descriptor(cdb, null));
      assertEquals("ConnectionDescriptor [container=SALES, oracleType=PDB, " + user, sales.toString());
      assertTrue(sales.supportsSchemaResolution() && !sales.supportsContainerSwitch());

      // a database without con_name answers error 2003
      final Connection old = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Connection.class },
          (p, m, a) -> {
            try {
              // Forwards every call to nc but rewrites the prepareStatement SQL from "con_name" to
              // "con_id", so the descriptor must fall back to the plain result.
              return m.invoke(nc, m.getName().equals("prepareStatement") ? new Object[] { ((String) a[0]).replace("'con_name'", "'con_id'") } : a);
            } catch (InvocationTargetException e) {
              // Rethrows the cause so callers see the SQLException itself, not the reflection
              // wrapper.
              throw e.getCause();
            }
          });
      assertEquals(plain.toString(), ConnectionDescriptor.descriptor(old, null).toString());
      // A non-Oracle connection gets the shared nonOracle descriptor instance.
      assertSame(ConnectionDescriptor.nonOracle(), ConnectionDescriptor.descriptor(h2, null));
    }
  }
}
