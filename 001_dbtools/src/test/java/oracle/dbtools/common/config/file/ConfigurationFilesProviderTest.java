/*
 * Checks the folder-backed configuration store end to end. An unknown name gives null, and put
 * writes pool.xml into a folder that did not exist before. A second instance over the same folder
 * then reads back an equal configuration, which shows the data survives through the file.
 */
package oracle.dbtools.common.config.file;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.common.config.Configurations;
import oracle.dbtools.common.config.MutableConfigurations;
import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.conf.ConfigurationMap;

class ConfigurationFilesProviderTest {

  @Test
  void namedFilesOfTheFolder(@TempDir Path dir) throws Exception {
    // The conf folder is not created by the test, so put itself must make it.
    Path folder = dir.resolve("conf");
    MutableConfigurations files = new ConfigurationFilesProvider(FallbackLog.log(), folder);
    assertNull(files.get("pool"));
    ConfigurationMap conf = ConfigurationMap.from("db.username", "u", "db.port", "1521");
    files.put("pool", conf);
    assertTrue(Files.isRegularFile(folder.resolve("pool.xml")));
    Configurations again = new ConfigurationFilesProvider(FallbackLog.log(), folder);
    assertEquals(conf, again.get("pool"));
  }
}
