/*
 * Wraps the UCP UniversalConnectionPoolManager singleton to name, track and tear down pools. The
 * constructor fetches the manager once and keeps null if that fails, logging the error at severe.
 * destroy() and destroyAllPools() check names against the manager's current pool list before
 * purging, stopping and destroying a pool. track() hands each PoolDataSource to the optional
 * JDBCResourceTracker, and uniquePoolName() builds the per-instance name used to register a pool.
 */
package oracle.dbtools.common.config.db;

import javax.inject.Inject;

import oracle.dbtools.common.util.Arrays;
import oracle.dbtools.common.util.Identifiers;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.ucp.UniversalConnectionPoolException;
import oracle.ucp.admin.UniversalConnectionPoolManager;
import oracle.ucp.admin.UniversalConnectionPoolManagerImpl;
import oracle.ucp.jdbc.PoolDataSource;

@Provides
public class PoolManager {

    @Inject
	public PoolManager(final Log log, final JDBCResourceTracker tracker) {
        this.log = log;
        this.tracker = tracker;
        UniversalConnectionPoolManager poolManager = null;
        try {
            poolManager = UniversalConnectionPoolManagerImpl.getUniversalConnectionPoolManager();
        } catch (final UniversalConnectionPoolException e) {
            log.severe(e);
        }
        this.poolManager = poolManager;
    }
    
    /**
     * Destroys every pool the manager currently lists; a failure to read the list is logged at
     * fine and nothing is destroyed.
     */
    public void destroyAllPools() {
        try {
            final String[] existing = this.poolManager.getConnectionPoolNames();
            for (final String pool : existing) {
                destroy(pool);
            }
        } catch (final UniversalConnectionPoolException e) {
            this.log.fine(e);
        }
    }
    
    /**
     * Acts only on names the manager currently lists. Purge, stop and destroy each have their own
     * try, so a failure in one step is logged at finest and the remaining steps still run; a
     * failure to read the name list is logged at warning.
     */
    public void destroy(final String uniquePoolName) {
        
        try {
            if (exists(uniquePoolName)) {
                try {
                    this.poolManager.purgeConnectionPool(uniquePoolName);
                } catch (final UniversalConnectionPoolException e) {
                    this.log.finest(e);
                }
                try {
                    this.poolManager.stopConnectionPool(uniquePoolName);
                } catch (final UniversalConnectionPoolException e) {
                    this.log.finest(e);
                }
                try {
                    this.poolManager.destroyConnectionPool(uniquePoolName);
                } catch (final UniversalConnectionPoolException e) {
                    this.log.finest(e);
                }
                
                this.log.info("Destroyed pool : " + uniquePoolName);
            }
        } catch (final UniversalConnectionPoolException e) {
            this.log.warning(e);
        }
    }
    
    /**
     * Returns the data source unchanged when no tracker was injected.
     */
    public PoolDataSource track(final PoolDataSource pds) {
        if (this.tracker == null) {
            return pds;
        }
        return this.tracker.track(pds);
    }
    
    /**
     * Appends a random suffix to the pool identifier, e.g. "X-" followed by the random part, so
     * two pools built for the same identifier get distinct UCP names.
     */
    public String uniquePoolName(final DataSourceIdentifier id) {
        
        return id.poolIdentifier().toString() + "-" + Identifiers.randomIdentifier();
    }

    private boolean exists(final String uniquePoolName) throws UniversalConnectionPoolException {
        final String[] existing = this.poolManager.getConnectionPoolNames();
        return Arrays.contains(uniquePoolName, existing);
    }

    private final Log log;
    private final UniversalConnectionPoolManager poolManager;
    private final JDBCResourceTracker tracker;
}
