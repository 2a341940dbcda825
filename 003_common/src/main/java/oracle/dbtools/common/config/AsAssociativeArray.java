package oracle.dbtools.common.config;

import java.util.LinkedHashMap;
import java.util.Map;

import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * A configuration as an associative array.
 */
public final class AsAssociativeArray {

  private AsAssociativeArray() {
  }

  /**
   * Every name of the configuration with its (raw) value, in the configuration's order.
   */
  public static Map<String, String> asAssociativeArray(final Configuration conf) {
    final Map<String, String> values = new LinkedHashMap<>();
    for (final String name : conf.propertyNames()) {
      values.put(name, conf.get(name));
    }
    return values;
  }
}
