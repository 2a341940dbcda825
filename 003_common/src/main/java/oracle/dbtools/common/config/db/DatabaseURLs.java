/*
 * Builds a JDBC URL string from a pool configuration, choosing on db.connectionType. A custom URL
 * is returned as given. A tns type looks up an alias in a tnsnames.ora file through tnsURL. A
 * basic type builds the URL from host, port and either a service name or a SID. The class holds no
 * state.
 */
package oracle.dbtools.common.config.db;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

import javax.inject.Inject;

import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.raptor.utils.TCPTNSEntry;
import oracle.dbtools.raptor.utils.TNSHelper;

/**
 * Builds the JDBC URL of a pool configuration from its db.connectionType.
 */
@Provides
public class DatabaseURLs {

  @Inject
  public DatabaseURLs() {
  }

  /**
   * basic (the default): {@code jdbc:oracle:<jdbc.DriverType>:@//host:port/servicename}, or
   * {@code @host:port:sid} without a service name; tns: the URL of the entry db.tnsAliasName of
   * db.tnsDirectory/tnsnames.ora; customurl: db.customURL.
   */
  public String getURL(final Configuration conf) throws SQLException {
    final String type = conf.get(DatabaseConstants.DB_CONNECTION_TYPE, DatabaseConstants.CONN_TYPE_BASIC);
    // Type names are compared ignoring case, so "TNS" and "CustomURL" also match.
    if (DatabaseConstants.CONN_TYPE_CUSTOMURL.equalsIgnoreCase(type)) {
      return conf.get(DatabaseConstants.DB_CUSTOMURL);
    }
    if (DatabaseConstants.CONN_TYPE_TNS.equalsIgnoreCase(type)) {
      return tnsURL(conf.get(DatabaseConstants.DB_TNSDIRECTORY), conf.get(DatabaseConstants.DB_TNSALIASNAME));
    }
    // Any other value, for example "ldap", fails here with SQLException rather than being treated
    // as basic.
    if (!DatabaseConstants.CONN_TYPE_BASIC.equalsIgnoreCase(type)) {
      throw new SQLException("Unknown " + DatabaseConstants.DB_CONNECTION_TYPE + ": " + type);
    }
    final String driverType = conf.get(DatabaseConstants.JDBC_DRIVERTYPE, DatabaseConstants.DRIVERTYPE_THIN);
    final String host = conf.get(DatabaseConstants.DB_HOST);
    final String port = conf.get(DatabaseConstants.DB_PORT, "1521");
    final String service = conf.get(DatabaseConstants.DB_SERVICENAME);
    final String prefix = "jdbc:oracle:" + driverType + ":@";
    // Example: host db1, no port set, service orcl and driver type thin give
    // jdbc:oracle:thin:@//db1:1521/orcl. With no service name and sid ORCL, the same settings give
    // jdbc:oracle:thin:@db1:1521:ORCL.
    return service != null ? prefix + "//" + host + ":" + port + "/" + service
        : prefix + host + ":" + port + ":" + conf.get(DatabaseConstants.DB_SID);
  }

  private static String tnsURL(final String tnsDirectory, final String alias) throws SQLException {
    final File tnsNames = new File(tnsDirectory, "tnsnames.ora");
    try {
      // The first entry whose name matches the alias, ignoring case, wins.
      for (final TCPTNSEntry entry : TNSHelper.parseTnsFile(tnsNames)) {
        if (entry.getName().equalsIgnoreCase(alias)) {
          return entry.getJDBCUrl();
        }
      }
    } catch (final IOException e) {
      throw new SQLException("Cannot read " + tnsNames, e);
    }
    // Reached when the file is read but no entry name matches the alias.
    throw new SQLException("No entry " + alias + " in " + tnsNames);
  }
}
