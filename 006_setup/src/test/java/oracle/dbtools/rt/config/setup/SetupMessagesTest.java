/*
 * Checks SetupMessages against its bundle: getString and get return the text, format fills in
 * placeholders, and getInteger parses numeric entries. Every public static String constant must
 * resolve to an entry. An unknown key comes back as !KEY! from getString and format, and makes
 * getInteger throw NumberFormatException.
 */
package oracle.dbtools.rt.config.setup;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.jupiter.api.Test;

class SetupMessagesTest {

  @Test
  void bundleTexts() throws Exception {
    assertEquals("Database user name", SetupMessages.getString(SetupMessages.DB_USER));
    assertEquals("Database user name", SetupMessages.get(SetupMessages.DB_USER));
    assertEquals("The value 42 is not valid", SetupMessages.format(SetupMessages.ERR_INVALID_VALUE, "42"));
    assertEquals(3, SetupMessages.getInteger(SetupMessages.MAX_RETRY_USER_ALLOWED));
    assertEquals(3, SetupMessages.getInteger(SetupMessages.MAX_RETRY_PASSWD_ALLOWED));
    assertEquals("Install", SetupMessages.getBundle().getString(SetupMessages.INSTALL));
    assertEquals("Install", SetupMessages.getBundle(null).getString(SetupMessages.INSTALL));
    // A constant whose key has no bundle entry would read back as !key!, which this assertion
    // rejects.
    for (Field key : SetupMessages.class.getFields()) {
      if (Modifier.isStatic(key.getModifiers()) && key.getType() == String.class) {
        assertNotEquals("!" + key.get(null) + "!", SetupMessages.getString((String) key.get(null)));
      }
    }
  }

  @Test
  void unknownKey() {
    assertEquals("!NO_SUCH_KEY!", SetupMessages.getString("NO_SUCH_KEY"));
    assertEquals("!NO_SUCH_KEY!", SetupMessages.format("NO_SUCH_KEY", 1));
    assertThrows(NumberFormatException.class, () -> SetupMessages.getInteger("NO_SUCH_KEY"));
  }
}
