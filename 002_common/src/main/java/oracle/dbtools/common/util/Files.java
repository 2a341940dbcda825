/*
 * Thin wrappers over java.nio.file.Files, which shares this class's simple name, so every call
 * spells out the full package. Streams open with the platform's default options, and delete
 * removes a single file or a whole tree.
 */
package oracle.dbtools.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Iterator;
import java.util.stream.Stream;

/**
 * File helpers.
 */
public final class Files {

  private Files() {
  }

  public static InputStream inputStream(Path file) throws IOException {
    return java.nio.file.Files.newInputStream(file);
  }

  public static OutputStream outputStream(Path file) throws IOException {
    return java.nio.file.Files.newOutputStream(file);
  }

  /**
   * Creates the folder and its missing parents.
   */
  public static void mkdirs(Path folder) throws IOException {
    java.nio.file.Files.createDirectories(folder);
  }

  /**
   * Deletes a file or a whole folder; a missing path is no error.
   */
  public static void delete(Path path) throws IOException {
    // A path whose existence cannot be settled counts as present here, so the walk below runs and
    // reports the error.
    if (java.nio.file.Files.notExists(path)) {
      return;
    }
    try (Stream<Path> paths = java.nio.file.Files.walk(path)) {
      // Reverse order puts a/b/c before a/b before a, so each folder is already empty when its
      // turn comes.
      Iterator<Path> deepestFirst = paths.sorted(Comparator.reverseOrder()).iterator();
      while (deepestFirst.hasNext()) {
        java.nio.file.Files.delete(deepestFirst.next());
      }
    }
  }
}
