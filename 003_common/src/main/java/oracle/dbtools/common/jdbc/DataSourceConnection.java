package oracle.dbtools.common.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.config.db.DatabasePool;
import oracle.dbtools.common.pools.ConnectionDescriptor;
import oracle.dbtools.common.ucp.Connections;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.ucp.jdbc.PoolDataSource;

/**
 * Connections of one pool for one identifier: as the identifier's own user when it holds a
 * password, else pool connections labeled with its container and schema.
 */
public class DataSourceConnection {

  public DataSourceConnection(final Log log, final DatabasePool pool, final DataSourceIdentifier id) {
    this.log = log;
    this.pool = pool;
    this.id = id;
  }

  public ConnectionDescriptor descriptor() {
    return pool.descriptor().schema(id);
  }

  /**
   * The container label is asked only when the pool's descriptor supports container switch, the
   * schema label only when it supports schema proxy.
   */
  public Connection getConnection() throws SQLException {
    final PoolDataSource pds = pool.dataSource();
    if (id.password() != null) {
      return pds.getConnection(id.schema(), id.password());
    }
    final ConnectionDescriptor descriptor = pool.descriptor();
    final Properties labels = new Properties();
    if (id.container() != null && descriptor.supportsContainerSwitch()) {
      labels.setProperty(Connections.CONTAINER, id.container());
    }
    if (id.schema() != null && descriptor.supportsSchemaProxy()) {
      labels.setProperty(Connections.SCHEMA, id.schema());
    }
    log.finest("Connection for " + id + " with labels " + labels);
    return labels.isEmpty() ? pds.getConnection() : pds.getConnection(labels);
  }

  private final Log log;
  private final DatabasePool pool;
  private final DataSourceIdentifier id;
}
