/*
 * Makes random identifiers as the text of a version 4 UUID.
 */
package oracle.dbtools.common.util;

import java.util.UUID;

/**
 * Identifier helpers.
 */
public final class Identifiers {

  private Identifiers() {
  }

  public static String randomIdentifier() {
    return UUID.randomUUID().toString();
  }
}
