package oracle.dbtools.common.config.db;

import oracle.ucp.jdbc.PoolDataSource;

/**
 * Tracks the resources opened through a pool data source.
 */
public interface JDBCResourceTracker {

  PoolDataSource track(PoolDataSource pds);
}
