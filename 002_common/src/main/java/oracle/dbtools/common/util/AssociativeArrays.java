package oracle.dbtools.common.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Helpers for associative arrays: plain maps of names to values.
 */
public final class AssociativeArrays {

  private AssociativeArrays() {
  }

  /**
   * A mutable copy; entries without a value are left out, as Properties cannot hold them.
   */
  public static Properties asProperties(Map<String, String> array) {
    Properties properties = new Properties();
    for (Map.Entry<String, String> entry : array.entrySet()) {
      if (entry.getValue() != null) {
        properties.setProperty(entry.getKey(), entry.getValue());
      }
    }
    return properties;
  }

  /**
   * A copy whose values of the selected keys are replaced by the substitute.
   */
  public static Map<String, String> sensitive(Map<String, String> array, String substitute, Selector<String> selector) {
    Map<String, String> copy = new LinkedHashMap<>();
    for (Map.Entry<String, String> entry : array.entrySet()) {
      copy.put(entry.getKey(), selector.apply(entry.getKey()) ? substitute : entry.getValue());
    }
    return copy;
  }

  /**
   * Writes one {@code key=value} line per entry, in key order.
   */
  public static void dump(Map<String, String> array, Appendable out) {
    try {
      for (Map.Entry<String, String> entry : new TreeMap<>(array).entrySet()) {
        out.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
      }
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
