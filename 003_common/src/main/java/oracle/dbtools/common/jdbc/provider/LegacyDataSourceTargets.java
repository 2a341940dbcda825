/*
 * Exposes the DataSourceTargets service through static methods for code that cannot have it
 * injected. setup must run before any other call, and teardown clears it again. Until setup has
 * run, and after teardown, every call throws IllegalStateException.
 */
package oracle.dbtools.common.jdbc.provider;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.di.DependencyConstraints;
import oracle.dbtools.common.di.ServiceLocator;
import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.common.pools.DataSourceTargets;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.Iterables;

/**
 * Static access to the DataSourceTargets service acquired during setup.
 * All calls are delegated to that service.
 */
@Service
public class LegacyDataSourceTargets implements DataSourceTargets {

    /**
     * Volatile so that a delegate set by setup on one thread is visible to callers on other
     * threads.
     */
    private static volatile DataSourceTargets delegate;

    public static DataSourceTargets instance() {
        checkSetup();
        return delegate;
    }

    public static void setup(ServiceLocator services) {
        // Takes the first registered implementation. A DataSourceProvider is also acquired, but
        // its result is not kept.
        DataSourceTargets pools = Iterables.first(services.acquireAll(DataSourceTargets.class, DependencyConstraints.NO_CONSTRAINTS));
        Iterables.first(services.acquireAll(DataSourceProvider.class, DependencyConstraints.NO_CONSTRAINTS));
        // The delegate is assigned only after both lookups return, so a failed lookup leaves the
        // previous value in place.
        delegate = pools;
    }

    public static void teardown() {
        delegate = null;
    }

    private static void checkSetup() {
        if ( delegate == null ) {
            // Thrown without a message.
            throw new IllegalStateException();
        }
    }

    @Override
    public DataSourceTarget.Builder builder(PoolType poolType, final String pool) {
        checkSetup();
        return delegate.builder(poolType, pool);
    }

    @Override
    public DataSourceTarget target(DataSourceIdentifier id) {
        checkSetup();
        return delegate.target(id);
    }

}
