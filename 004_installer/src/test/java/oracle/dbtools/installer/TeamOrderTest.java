/*
 * Packs one order file into a temporary app.war and checks TeamOrder.getTeamOrderList. Team names
 * come back in document order, an unknown order name gives null, and a missing file or a team
 * without a name fails with IOException.
 */
package oracle.dbtools.installer;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TeamOrderTest {

  @TempDir
  Path dir;

  /**
   * Each call overwrites app.war with a single UTF-8 entry.
   */
  private File war(String entry, String xml) throws IOException {
    File war = dir.resolve("app.war").toFile();
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(war))) {
      zip.putNextEntry(new ZipEntry(entry));
      zip.write(xml.getBytes("UTF-8"));
    }
    return war;
  }

  @Test
  void teamsInDocumentOrder() throws IOException {
    // A team nested in group still counts, and the repeated core stays, so the result is core,
    // rest, core.
    File war = war("scripts/install/install_order.xml",
        "<order><team name='core'/><group><team name='rest'/></group><team name='core'/></order>");
    assertEquals(List.of("core", "rest", "core"), TeamOrder.getTeamOrderList(war, "install"));
    assertNull(TeamOrder.getTeamOrderList(war, "unknown"));
  }

  @Test
  void missingFileOrNameFails() throws IOException {
    // Only the validate file exists, and its second team lacks name.
    File war = war("scripts/validate/validate_order.xml", "<order><team name='a'/><team/></order>");
    IOException e = assertThrows(IOException.class, () -> TeamOrder.getTeamOrderList(war, "install"));
    assertTrue(e.getMessage().endsWith(" scripts/install/install_order.xml not found in " + war), e.getMessage());
    e = assertThrows(IOException.class, () -> TeamOrder.getTeamOrderList(war, "validate"));
    assertTrue(e.getMessage().endsWith("ATTRIBUTE name not found in scripts/validate/validate_order.xml"), e.getMessage());
  }
}
