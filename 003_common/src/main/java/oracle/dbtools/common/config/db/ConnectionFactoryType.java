package oracle.dbtools.common.config.db;

import java.sql.SQLException;

import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.ucp.jdbc.PoolDataSource;

/**
 * How the connections of a pool are made.
 */
public enum ConnectionFactoryType {
  DEFAULT;

  public static ConnectionFactoryType connectionFactoryType(final Configuration conf) {
    return DEFAULT;
  }

  /**
   * Names jdbc.driverName, when set, as the pool's connection factory.
   */
  public void configure(final PoolDataSource pds, final Configuration conf) throws SQLException {
    final String driverName = conf.get("jdbc.driverName");
    if (driverName != null) {
      pds.setConnectionFactoryClassName(driverName);
    }
  }

  /**
   * Whether a connection is opened to validate the configuration before the pool is made.
   */
  public boolean validate() {
    return true;
  }
}
