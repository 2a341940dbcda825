/*
 * Builds a wallet zip in memory holding a tnsnames.ora with two aliases and a cwallet.sso entry,
 * stores it base64-encoded in a settings file that picks alias w1 with its credentials, and runs
 * DatabasePoolWallet.main on that file. It then expects a connection to d1w1 as another user to
 * fail, and no wallet-cache-folder to remain under target.
 */
package oracle.dbtools.common.config.db;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.common.zip.ZipBuilder;

class DatabasePoolWalletTest {

  @Test
  void mainStagesTheWalletAndQueriesItsService(@TempDir final Path dir) throws Exception {
    final ByteArrayOutputStream zip = new ByteArrayOutputStream();
    try (ZipBuilder z = new ZipBuilder(zip)) {
      // Alias w1 is written across three lines, so the alias that is chosen is the one that needs
      // multi-line parsing.
      z.addEntry("tnsnames.ora", new ByteArrayInputStream(("w0 = (DESCRIPTION=(CONNECT_DATA=(SERVICE_NAME=d1w0)))\n"
          + "w1 =\n (DESCRIPTION=(ADDRESS=(PROTOCOL=tcps)(HOST=localhost)(PORT=1522))\n  (CONNECT_DATA=(SERVICE_NAME=d1w1)))\n").getBytes()));
      z.addEntry("cwallet.sso", new ByteArrayInputStream(new byte[] { 1, 2 }));
    }
    final Path conf = dir.resolve("wallet.xml");
    Fixtures.write(conf, "db.wallet.zip", Base64.getEncoder().encodeToString(zip.toByteArray()), "db.wallet.zip.service", "w1",
        "db.username", "wu", "db.password", "wp");
    DatabasePoolWallet.main(conf.toString());
    assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:oracle:thin:@//localhost/d1w1", "other", "x"));
    assertFalse(Files.exists(Paths.get("target", "wallet-cache-folder")));
  }
}
