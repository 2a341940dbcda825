/*
 * Checks ConfigurationMap value semantics. Its string form is sorted by key whatever the insertion
 * order. It is equal, with an equal hash code, to a copy read from an XML file. modify() builds a
 * changed copy and leaves the original intact. A VersionedConfiguration equals the plain map it
 * wraps. getPassword decodes the marked values.
 */
package oracle.dbtools.conf;

import static org.junit.jupiter.api.Assertions.*;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.common.headers.HttpEntityVersion;
import oracle.dbtools.common.util.Passwords;

class ConfigurationMapTest {

  @Test
  void holdAndCompareValues(@TempDir Path dir) throws Exception {
    ConfigurationMap conf = ConfigurationMap.from("b", "2", "a", "1");
    assertEquals("{a=1, b=2}", conf.toString());
    Path file = dir.resolve("c.xml");
    Properties p = new Properties();
    p.setProperty("a", "1");
    p.setProperty("b", "2");
    try (OutputStream out = Files.newOutputStream(file)) {
      p.storeToXML(out, null);
    }
    assertEquals(conf, ConfigurationMap.read(file));
    assertEquals(conf.hashCode(), ConfigurationMap.read(file).hashCode());
    ConfigurationMap changed = conf.modify().remove("a").add("b", "3").build();
    assertEquals("{b=3}", changed.toString());
    assertNotEquals(conf, changed);
    assertEquals("{a=1, b=2}", conf.toString());
    VersionedConfiguration versioned = new VersionedConfiguration(conf, new HttpEntityVersion("v"));
    assertEquals("2", versioned.get("b"));
    // The entity version plays no part in equality with the plain map.
    assertEquals(conf, versioned);
  }

  @Test
  void passwords() {
    // A leading @ marks a value made by Passwords.goingOut and is decoded back. A leading ! is
    // stripped, also after decoding, so @ plus the encoding of !clear gives clear. Plain values
    // pass through, and an absent key gives null.
    ConfigurationMap conf = ConfigurationMap.from("plain", "pw",
        "encoded", "@" + Passwords.goingOut("secret".toCharArray()),
        "marked", "!clear",
        "encodedMarked", "@" + Passwords.goingOut("!clear".toCharArray()));
    assertEquals("pw", conf.getPassword("plain"));
    assertEquals("secret", conf.getPassword("encoded"));
    assertEquals("clear", conf.getPassword("marked"));
    assertEquals("clear", conf.getPassword("encodedMarked"));
    assertNull(conf.getPassword("absent"));
  }
}
