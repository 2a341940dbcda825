package oracle.dbtools.common.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The encoding of passwords written to configuration files as {@code @} values. It hides a
 * password from a glance, it does not protect it.
 */
public final class Passwords {

  private Passwords() {
  }

  public static String goingOut(char[] clearText) {
    return Base64.getEncoder().encodeToString(new String(clearText).getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Reverses {@link #goingOut(char[])}.
   */
  public static String comingIn(String obfuscated) {
    return new String(Base64.getDecoder().decode(obfuscated), StandardCharsets.UTF_8);
  }
}
