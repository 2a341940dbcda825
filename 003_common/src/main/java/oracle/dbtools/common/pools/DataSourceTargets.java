package oracle.dbtools.common.pools;

import oracle.dbtools.common.config.db.DataSourceIdentifier;

/**
 * Makes the targets that hand out connections of the pools.
 */
public interface DataSourceTargets {

  DataSourceTarget.Builder builder(PoolType poolType, String pool);

  DataSourceTarget target(DataSourceIdentifier id);
}
