package oracle.dbtools.plugin.api.conf;

/**
 * Read-only named settings.
 */
public interface Configuration {

  /** @return the value, or null when absent */
  String get(String name);

  /** @return the value, or {@code defaultValue} when absent */
  String get(String name, String defaultValue);

  String getPassword(String name);

  Iterable<String> propertyNames();
}
