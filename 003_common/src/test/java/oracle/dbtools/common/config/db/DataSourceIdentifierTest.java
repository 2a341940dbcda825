/*
 * Checks how DataSourceIdentifier is built, compared and printed, and that PoolType file names
 * round trip. It also checks that ConfigurationValues falls back to the default, and logs it, when
 * a setting does not parse.
 */
package oracle.dbtools.common.config.db;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.junit.jupiter.api.Test;

import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.pools.SchemaType;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.plugin.api.conf.TimeDuration;

class DataSourceIdentifierTest {

  @Test
  void identifiersAndPoolFileNames() {
    final DataSourceIdentifier.Builder b = DataSourceIdentifier.builder("p").poolType(PoolType.APEX_LISTENER).service("s");
    // build takes a snapshot, so the later schema, container and schema type calls on the same
    // builder do not reach pool.
    final DataSourceIdentifier pool = b.build();
    b.schema("HR", "secret").container("SALES").schemaType(SchemaType.ORDS);
    final DataSourceIdentifier id = b.build();
    assertNull(pool.schema());
    assertNotEquals(pool, id);
    // poolIdentifier drops schema, password, container and schema type but keeps pool type and
    // service, so it equals the earlier snapshot.
    assertEquals(pool, id.poolIdentifier());
    assertEquals(pool.hashCode(), id.poolIdentifier().hashCode());
    assertEquals(id, id.modify().build());
    // The one-argument schema clears the password that modify copied.
    assertNull(id.modify().schema("HR").build().password());
    assertEquals("p|APEX_LISTENER|service=s|container=SALES|schema=HR|schemaType=ORDS", id.toString());
    assertEquals(PoolType.ORDS_PUBLIC_USER, DataSourceIdentifier.builder("p").build().poolType());

    for (final PoolType type : new PoolType[] { PoolType.ORDS_PUBLIC_USER, PoolType.APEX_LISTENER }) {
      // Example: APEX_LISTENER gives my_pool_al.xml, which parses back to APEX_LISTENER with base
      // name my_pool. ORDS_PUBLIC_USER gives my_pool.xml.
      final String file = type.poolName("my_pool") + ".xml";
      assertEquals(type, PoolType.poolType(file));
      assertEquals("my_pool", PoolType.basePoolName(file));
      assertTrue(type.isLegacy());
    }
    assertEquals("my_pool", PoolType.LOCAL.poolName("my_pool"));
    assertFalse(PoolType.LOCAL.isLegacy());
  }

  @Test
  void valuesThatDoNotParseFallBackToTheDefault() {
    final Fixtures.RecordingLog log = new Fixtures.RecordingLog();
    final ConfigurationValues values = new ConfigurationValues("p",
        ConfigurationMap.from("i", " 5", "x", "five", "b", "yes", "d", "2s", "n", "7", "w", "soon"), log);
    // " 5" parses to 5, so surrounding spaces are tolerated. A missing key gives the default.
    assertEquals(5, values.intValue("i", 1));
    assertEquals(3, values.intValue("none", 3));
    assertEquals(1, values.intValue("x", 1));
    assertTrue(log.has("FINE The value: five of the setting: x of the pool: p is not valid"));
    // The overload that takes a level logs the same message at that level.
    assertEquals(1, values.intValue(Level.WARNING, "x", 1));
    assertTrue(log.has("WARNING The value: five of the setting: x"));
    assertTrue(values.booleanValue("b", true));
    assertTrue(log.has("FINE The value: yes of the setting: b"));
    final TimeDuration ms = new TimeDuration(100, TimeUnit.MILLISECONDS);
    assertEquals(2000, values.duration("d", ms).toMillis());
    // A plain number such as 7 is read as milliseconds, and 2s as two seconds.
    assertEquals(7, values.duration("n", ms).toMillis());
    assertEquals(100, values.duration("w", ms).toMillis());
    assertTrue(log.has("FINE The value: soon of the setting: w"));
  }
}
