/*
 * Loads version.properties, which sits beside this class, once during class initialisation. It
 * then serves that file's name, abbreviation and version entries. A key absent from the file
 * yields null from its getter.
 */
package oracle.dbtools.common.version;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * The product's name, abbreviation and version, from {@code version.properties} that the build
 * fills from the pom.
 */
public final class Version {

  public static final Version INSTANCE = new Version();

  private final Properties props = new Properties();

  private Version() {
    // An IOException while loading becomes an UncheckedIOException, which fails the creation of
    // INSTANCE and so the class initialisation.
    try (InputStream in = Version.class.getResourceAsStream("version.properties")) {
      props.load(in);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public String getProductName() {
    return props.getProperty("name");
  }

  public String getProductAbbreviation() {
    return props.getProperty("abbreviation");
  }

  public String getVersion() {
    return props.getProperty("version");
  }
}
