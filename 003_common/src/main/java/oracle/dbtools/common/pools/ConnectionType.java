package oracle.dbtools.common.pools;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The kind of database a connection is made to.
 */
public enum ConnectionType {
  ORACLE, EMULATOR, OTHER;

  /**
   * ORACLE when the connection's metadata names the product {@code Oracle}, else OTHER (also when
   * the metadata cannot be read).
   */
  public static ConnectionType type(final Connection conn) {
    try {
      return "Oracle".equals(conn.getMetaData().getDatabaseProductName()) ? ORACLE : OTHER;
    } catch (final SQLException e) {
      return OTHER;
    }
  }

  public boolean supportsSchemaProxy() {
    return this != OTHER;
  }
}
