/*
 * Shared helpers for the tests of this package: writing settings files, building pool identifiers,
 * and a log that records every line for later matching.
 */
package oracle.dbtools.common.config.db;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import oracle.dbtools.plugin.api.logging.Log;

final class Fixtures {

  /**
   * Takes name, value pairs in order; an odd count throws ArrayIndexOutOfBoundsException on the
   * last name. Parent folders are created, and the file is overwritten as Properties XML.
   */
  static void write(final Path file, final String... pairs) throws IOException {
    final Properties props = new Properties();
    for (int i = 0; i < pairs.length; i += 2) {
      props.setProperty(pairs[i], pairs[i + 1]);
    }
    Files.createDirectories(file.getParent());
    try (OutputStream out = Files.newOutputStream(file)) {
      props.storeToXML(out, null);
    }
  }

  /**
   * Identifier of the named pool, with every other builder setting left at its default.
   */
  static DataSourceIdentifier id(final String pool) {
    return DataSourceIdentifier.builder(pool).build();
  }

  static final class RecordingLog implements Log {
    final List<String> lines = Collections.synchronizedList(new ArrayList<>());

    boolean has(final String text) {
      // Streaming a synchronized list is not itself synchronized, so the lock is held while
      // matching substrings.
      synchronized (lines) {
        return lines.stream().anyMatch(l -> l.contains(text));
      }
    }

    private void add(final String level, final Object o) {
      lines.add(level + " " + o);
    }

    public void severe(String m) { add("SEVERE", m); }
    public void severe(Throwable t) { add("SEVERE", t); }
    public void warning(String m) { add("WARNING", m); }
    public void warning(Throwable t) { add("WARNING", t); }
    public void info(String m) { add("INFO", m); }
    public void fine(String m) { add("FINE", m); }
    public void fine(Throwable t) { add("FINE", t); }
    public void finer(String m) { add("FINER", m); }
    public void finer(Throwable t) { add("FINER", t); }
    public void finest(String m) { add("FINEST", m); }
    public void finest(Throwable t) { add("FINEST", t); }
  }
}
