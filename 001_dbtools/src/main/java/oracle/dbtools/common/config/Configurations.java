package oracle.dbtools.common.config;

import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * Named configurations.
 */
public interface Configurations {

  /**
   * @param name The name of the configuration
   * @return The configuration of that name, or null when there is none
   */
  Configuration get(String name);
}
