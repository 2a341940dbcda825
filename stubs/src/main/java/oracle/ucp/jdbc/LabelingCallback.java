// Stand-in for the connection pool library's labeling callback type.
package oracle.ucp.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

/** Called by the pool on a connection before it is handed out for labels it does not already carry. */
public interface LabelingCallback {

  void configure(Properties labels, Connection conn) throws SQLException;
}
