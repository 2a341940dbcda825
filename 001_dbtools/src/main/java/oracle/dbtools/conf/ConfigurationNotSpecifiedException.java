package oracle.dbtools.conf;

import oracle.dbtools.common.version.Version;

/**
 * Thrown when the configuration is required but neither config.dir nor config.url is set.
 */
public class ConfigurationNotSpecifiedException extends Exception {

  private static final long serialVersionUID = 1L;

  public ConfigurationNotSpecifiedException(Version version) {
    super(version.getProductName() + " " + version.getVersion()
        + ": the configuration is required, but neither config.dir nor config.url is set; set one of them");
  }
}
