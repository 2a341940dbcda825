package oracle.dbtools.common.config.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * Opens unpooled connections for a pool configuration.
 */
public interface ConnectionFactory {

  Connection getConnection() throws SQLException;

  /**
   * Connections to the URL of the configuration as db.username with db.password.
   */
  static ConnectionFactory from(final Configuration conf) {
    return () -> DriverManager.getConnection(new DatabaseURLs().getURL(conf), conf.get("db.username"),
        conf.getPassword("db.password"));
  }
}
