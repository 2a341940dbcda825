// Stand-in for the connection pool library's pool data source interface.
package oracle.ucp.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

public interface PoolDataSource extends DataSource {

  void setConnectionPoolName(String name) throws SQLException;

  String getConnectionPoolName();

  void setUser(String user) throws SQLException;

  void setPassword(String password) throws SQLException;

  void setURL(String url) throws SQLException;

  void setConnectionProperties(Properties properties) throws SQLException;

  /** Names the java.sql.Driver class that opens the connections (else DriverManager does). */
  void setConnectionFactoryClassName(String className) throws SQLException;

  void setValidateConnectionOnBorrow(boolean validate) throws SQLException;

  void setMaxConnectionReuseCount(int count) throws SQLException;

  void setMinPoolSize(int size) throws SQLException;

  void setMaxPoolSize(int size) throws SQLException;

  void setInitialPoolSize(int size) throws SQLException;

  void setInactiveConnectionTimeout(int seconds) throws SQLException;

  void setAbandonedConnectionTimeout(int seconds) throws SQLException;

  void setMaxStatements(int count) throws SQLException;

  void setFastConnectionFailoverEnabled(boolean enabled) throws SQLException;

  void setONSConfiguration(String configuration) throws SQLException;

  void registerConnectionLabelingCallback(LabelingCallback callback) throws SQLException;

  /** A connection configured for the labels by the registered callback. */
  Connection getConnection(Properties labels) throws SQLException;
}
