package oracle.dbtools.common.config;

import java.io.IOException;

import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * Named configurations that can be stored.
 */
public interface MutableConfigurations extends Configurations {

  /**
   * Stores the configuration under the given name, replacing any existing one.
   */
  void put(String name, Configuration conf) throws IOException;
}
