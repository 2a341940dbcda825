/*
 * Checks that Start.start reads a folder of XML property files, with shared settings in
 * defaults.xml and one conf/NAME.xml per pool. A pool whose login fails is logged as a WARNING,
 * and one that connects is logged at FINE and is served through LegacyDataSourceTargets. After
 * shutdown its pool is gone from the UCP manager, and LegacyDataSourceTargets.instance throws
 * IllegalStateException. A null folder fails with ConfigurationNotSpecifiedException.
 */
package oracle.dbtools.common.config.db;

import static org.junit.jupiter.api.Assertions.*;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.jdbc.provider.LegacyDataSourceTargets;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.conf.ConfigurationNotSpecifiedException;
import oracle.ucp.admin.UniversalConnectionPoolManagerImpl;

class StartTest {
  @TempDir
  Path dir;

  /**
   * Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException at the
   * last key. Parent folders are created first, so nested paths such as conf/good.xml work.
   */
  static void write(Path file, String... pairs) throws Exception {
    Properties props = new Properties();
    for (int i = 0; i < pairs.length; i += 2) {
      props.setProperty(pairs[i], pairs[i + 1]);
    }
    Files.createDirectories(file.getParent());
    try (OutputStream out = Files.newOutputStream(file)) {
      props.storeToXML(out, null);
    }
  }

  /**
   * True while the UCP manager lists any pool whose name starts with "good|", which is the prefix
   * the test expects the pool named good to carry.
   */
  static boolean goodPools() throws Exception {
    return Arrays.stream(UniversalConnectionPoolManagerImpl.getUniversalConnectionPoolManager().getConnectionPoolNames())
        .anyMatch(name -> name.startsWith("good|"));
  }

  @Test
  void startValidatesServesAndShutsDown() throws Exception {
    // This first login creates the startdb database with ADMIN/pw, so good.xml's password succeeds
    // and broken.xml's "wrong" fails.
    DriverManager.getConnection("jdbc:oracle:thin:@//localhost:1521/startdb", "ADMIN", "pw").close();
    write(dir.resolve("defaults.xml"), "db.hostname", "localhost", "db.servicename", "startdb", "db.username", "ADMIN");
    write(dir.resolve("conf/good.xml"), "db.password", "pw");
    write(dir.resolve("conf/broken.xml"), "db.password", "wrong");
    List<LogRecord> records = new ArrayList<>();
    Handler handler = new Handler() {
      public void publish(LogRecord record) {
        records.add(record);
      }
      public void flush() {
      }
      public void close() {
      }
    };
    // Level.ALL is needed, or the FINE record never reaches the handler and the second assertion
    // fails.
    Logger logger = Logger.getLogger(FallbackLog.class.getName());
    logger.addHandler(handler);
    logger.setLevel(Level.ALL);
    Start start = Start.start(dir.toString());
    try {
      assertTrue(records.stream().anyMatch(r -> r.getLevel() == Level.WARNING && r.getMessage().contains("broken")));
      assertTrue(records.stream().anyMatch(r -> r.getLevel() == Level.FINE && r.getMessage().contains("good")));
      try (Connection conn = LegacyDataSourceTargets.instance().builder(PoolType.ORDS_PUBLIC_USER, "good").build()
          .getConnection()) {
        assertTrue(conn.createStatement().executeQuery("select 1 from dual").next());
      }
      assertTrue(goodPools());
    } finally {
      // These steps sit in finally, so a failed assertion still closes the pools and detaches the
      // handler before other tests log.
      start.shutdown();
      logger.removeHandler(handler);
    }
    assertFalse(goodPools());
    assertThrows(IllegalStateException.class, LegacyDataSourceTargets::instance);
  }

  @Test
  void startWithoutAFolderNeedsConfiguration() {
    assertThrows(ConfigurationNotSpecifiedException.class, () -> Start.start(null));
  }
}
