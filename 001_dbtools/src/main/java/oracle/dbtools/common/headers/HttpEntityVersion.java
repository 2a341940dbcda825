package oracle.dbtools.common.headers;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * An HTTP entity tag (ETag). It can be recorded in and read from a folder.
 */
public final class HttpEntityVersion {

  /**
   * No version: it matches no version, itself included.
   */
  public static final HttpEntityVersion NO_VERSION = new HttpEntityVersion(null);

  private static final String FILE = ".entity-version";

  private final String tag;

  public HttpEntityVersion(String tag) {
    this.tag = tag;
  }

  /**
   * @return true when both carry the same entity tag
   */
  public boolean matches(HttpEntityVersion other) {
    return tag != null && other != null && tag.equals(other.tag);
  }

  /**
   * @return The version recorded in the folder, NO_VERSION when none is
   */
  public static HttpEntityVersion read(Path folder) throws IOException {
    Path file = folder.resolve(FILE);
    if (!Files.isRegularFile(file)) {
      return NO_VERSION;
    }
    String tag = Files.readString(file);
    return tag.isEmpty() ? NO_VERSION : new HttpEntityVersion(tag);
  }

  /**
   * Records this version in the folder.
   */
  public void write(Path folder) throws IOException {
    Files.writeString(folder.resolve(FILE), tag == null ? "" : tag);
  }
}
