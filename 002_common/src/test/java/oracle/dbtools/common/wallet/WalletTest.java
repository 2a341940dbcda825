/*
 * Tests that database passwords, named secrets and basic credentials survive writing a Wallet to
 * its auto-login file and reading it back. The file goes into a temporary folder. It also checks
 * the dump text and the command-line dump, and which lookups fail and how.
 */
package oracle.dbtools.common.wallet;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WalletTest {

  @TempDir
  Path dir;

  @Test
  void secretsRoundTripThroughTheWalletFile() throws Exception {
    Wallet built = Wallet.builder().add("db1", "scott", "tiger").add("db2", "scott", "lion")
        .set("token", "s3cret".toCharArray())
        .setBasicCredentials(URI.create("http://example.com:8080/conf"), "u", "p".toCharArray()).build();
    // The file must carry AUTOLOGIN_WALLET_NAME, because read on a folder looks for that name.
    try (OutputStream out = Files.newOutputStream(dir.resolve(Wallet.AUTOLOGIN_WALLET_NAME))) {
      built.write(out);
    }
    Wallet read = Wallet.read(dir);
    assertEquals("tiger", new String(read.getPassword("db1", "scott")));
    assertEquals("lion", new String(read.getPassword("db2", "scott")));
    // Credentials are found by host alone, or by a URI with a different scheme and no port.
    assertEquals("dTpw", new String(read.getBasicCredentials("example.com")));
    assertEquals("dTpw", new String(read.getBasicCredentials(URI.create("https://example.com/"))));
    assertEquals("s3cret", new String(read.getSecret("token")));
    // The in-memory stream gives the same content as the file.
    assertEquals("s3cret", new String(Wallet.read(built.asInputStream()).getSecret("token")));
    StringBuilder dump = new StringBuilder();
    read.dump(dump);
    // The dump shows each secret in clear text as a name: value line.
    assertTrue(dump.toString().contains("token: s3cret\n"), dump.toString());

    PrintStream console = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // System.out is swapped to capture what main prints and is restored in finally even if main
    // throws.
    System.setOut(new PrintStream(printed, true));
    try {
      Wallet.main("dump", dir.toString());
    }
    finally {
      System.setOut(console);
    }
    assertEquals(dump.toString(), printed.toString());
  }

  @Test
  void errors() throws Exception {
    Wallet empty = Wallet.builder().build();
    // A folder without a wallet file, and bytes that are not a wallet, both give WalletException.
    assertThrows(WalletException.class, () -> Wallet.read(dir));
    assertThrows(WalletException.class, () -> Wallet.read(new ByteArrayInputStream("junk".getBytes())));
    // A missing password is null, but a missing secret throws, and an opaque URI with no host is
    // rejected.
    assertNull(empty.getPassword("db1", "scott"));
    assertThrows(WalletException.class, () -> empty.getSecret("token"));
    assertThrows(IllegalArgumentException.class, () -> empty.getBasicCredentials(URI.create("mailto:a@b")));
  }
}
