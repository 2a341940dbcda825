package oracle.dbtools.common.jdbc.provider;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Opens connections; the caller closes them.
 */
public interface HasConnection {

  Connection getConnection() throws SQLException;
}
