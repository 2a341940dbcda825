/*
 * Runs DataSourceConfigurationsProvider end to end on a temporary folder. It covers defaults.xml
 * merged under each pool file, the listing of pool identifiers, export to a zip and import through
 * an updater.
 */
package oracle.dbtools.common.config.db;

import static oracle.dbtools.common.config.db.Fixtures.id;
import static oracle.dbtools.common.config.db.Fixtures.write;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.util.IOStreamsProvider;
import oracle.dbtools.common.zip.ZipBuilder;

class DataSourceConfigurationsProviderTest {

  @Test
  void mergesListsExportsAndImports(@TempDir final Path dir) throws Exception {
    // The defaults give port 1 and a service name suffix. x.xml sets its own user and service
    // name, and x_al.xml sets only a user name.
    write(dir.resolve("defaults.xml"), "db.username", "a", "db.port", "1", "db.serviceNameSuffix", "_s");
    write(dir.resolve("conf/x.xml"), "db.username", "b", "db.servicename", "x");
    write(dir.resolve("conf/x_al.xml"), "db.username", "c");
    final DataSourceConfigurationsProvider confs = new DataSourceConfigurationsProvider(new Fixtures.RecordingLog(),
        IOStreamsProvider.getInstance(), dir);
    assertEquals("b", confs.conf(id("x")).get("db.username"));
    assertEquals("1", confs.conf(id("x")).get("db.port"));
    assertEquals("x", confs.conf(id("x")).get("db.servicename"));
    // An identifier that carries a service makes the configuration report that service as
    // db.servicename, in place of the x from the file.
    assertEquals("sales_s", confs.conf(id("x").modify().service("sales_s").build()).get("db.servicename"));
    assertNull(confs.conf(id("y")));
    // x_al.xml is listed as the APEX_LISTENER identifier of pool x. Sorting by toString puts
    // x|APEX_LISTENER before x|ORDS_PUBLIC_USER.
    assertEquals(List.of(id("x").modify().poolType(PoolType.APEX_LISTENER).build(), id("x")),
        sorted(confs.dataSourceIdentifiers()));

    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipBuilder zip = new ZipBuilder(bytes)) {
      confs.retrieveConfiguration(zip);
    }
    final List<String> names = new ArrayList<>();
    try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
      for (ZipEntry e; (e = in.getNextEntry()) != null;) {
        names.add(e.getName());
      }
    }
    // Entry names are relative to the folder and use forward slashes, so pool files sit under
    // conf/.
    assertEquals(List.of("conf/x.xml", "conf/x_al.xml", "defaults.xml"), names.stream().sorted().toList());

    final byte[] x = Files.readString(dir.resolve("conf/x.xml")).replace(">b<", ">d<").getBytes(StandardCharsets.UTF_8);
    final DataSourceConfigurationsProvider.Updater update = confs.startUpdate();
    // A name that climbs out with .., or a pool file placed outside conf/, is refused.
    assertFalse(update.storeConfigurationResource("conf/../defaults.xml", new ByteArrayInputStream(x)));
    assertFalse(update.storeConfigurationResource("x.xml", new ByteArrayInputStream(x)));
    assertTrue(update.storeConfigurationResource("conf/x.xml", new ByteArrayInputStream(x)));
    // finish returns the identifiers of the pools this update changed.
    assertEquals(List.of(id("x")), update.finish());
    assertEquals("d", confs.conf(id("x")).get("db.username"));
    final byte[] defaults = Files.readString(dir.resolve("defaults.xml")).replace(">1<", ">2<").getBytes(StandardCharsets.UTF_8);
    final DataSourceConfigurationsProvider.Updater all = confs.startUpdate();
    assertTrue(all.storeConfigurationResource("defaults.xml", new ByteArrayInputStream(defaults)));
    // A changed defaults.xml affects every pool and is reported as null rather than a list. The
    // new port 2 then reaches pool x.
    assertNull(all.finish());
    assertEquals("2", confs.conf(id("x")).get("db.port"));
  }

  private static List<DataSourceIdentifier> sorted(final Iterable<DataSourceIdentifier> ids) {
    final List<DataSourceIdentifier> list = new ArrayList<>();
    ids.forEach(list::add);
    list.sort((a, b) -> a.toString().compareTo(b.toString()));
    return list;
  }
}
