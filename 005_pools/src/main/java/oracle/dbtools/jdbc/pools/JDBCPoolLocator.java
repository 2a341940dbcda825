package oracle.dbtools.jdbc.pools;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * Supplies the identifier, configuration and optional filter used to find or create a pool.
 */
public interface JDBCPoolLocator {
    DataSourceIdentifier id();
    /**
     * May return null. Then no pool is created and lookup fails.
     */
    Configuration conf();
    /**
     * May return null, meaning the unfiltered pool is used.
     */
    JDBCPoolFilter poolFilter();
}
