package oracle.dbtools.common.uri;

import java.nio.file.Path;

/**
 * The context path of an application, e.g. {@code /app}.
 */
public final class ContextPath {

  private final String path;

  ContextPath(String path) {
    this.path = path;
  }

  /**
   * Makes a folder specific to this context path: {@code /app} gives {@code folder/app}; the root
   * context path leaves the folder as it is.
   */
  public Path resolve(Path folder) {
    return path.isEmpty() ? folder : folder.resolve(path);
  }
}
