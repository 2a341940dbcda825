package oracle.dbtools.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Reads configuration files.
 */
public final class ConfigFiles {

  private ConfigFiles() {
  }

  /**
   * A file named {@code *.xml} is read in the XML properties format, any other in the plain
   * properties format.
   */
  public static void load(Properties props, Path file) throws IOException {
    try (InputStream in = Files.inputStream(file)) {
      if (file.getFileName().toString().endsWith(".xml")) {
        props.loadFromXML(in);
      }
      else {
        props.load(in);
      }
    }
  }
}
