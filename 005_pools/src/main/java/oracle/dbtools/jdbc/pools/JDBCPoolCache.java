/*
 * Creates JDBCPool instances keyed by data source identifier and caches them, including failed
 * attempts. On a cache miss, pool() runs a loader that opens a test connection to check the
 * configuration. It then builds a DatabasePool through DatabasePoolFactory, wraps it, and applies
 * the locator's filter when there is one. The cache stores each outcome as valid, invalid or not
 * present, and pool() turns that state into a returned pool or a specific exception. shutdown()
 * closes the cache, and startup() does nothing because the constructor builds all the state.
 */
package oracle.dbtools.jdbc.pools;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.Callable;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.config.db.DataSourceValidity;
import oracle.dbtools.common.config.db.DatabasePool;
import oracle.dbtools.common.config.db.DatabasePoolFactory;
import oracle.dbtools.common.config.db.DatabaseURLs;
import oracle.dbtools.common.config.db.PoolManager;
import oracle.dbtools.common.config.db.ValidatedConnectionFactory;
import oracle.dbtools.common.functions.MaybeValid;
import oracle.dbtools.common.functions.MaybeValidCache;
import oracle.dbtools.common.jdbc.ConfigurationDoesNotExistException;
import oracle.dbtools.common.jdbc.ConnectionPoolConfigurationException;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.pools.ConnectionDescriptor;
import oracle.dbtools.common.timing.TimingClock;
import oracle.dbtools.common.ucp.Connections;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.plugin.api.Lifecycle;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Validates a named connection pool and creates/returns a JDBCPool if it is valid. Throws an
 * error otherwise.
 */
@ApplicationScoped
@Provides({JDBCPoolCache.class, Lifecycle.class, DataSourceValidity.class})
@Priority(Integer.MAX_VALUE - 3)
public class JDBCPoolCache implements Lifecycle, DataSourceValidity {
    private final MaybeValidCache<DataSourceIdentifier, JDBCPool> poolCache;
    private final DatabasePoolFactory poolFactory;
    
    @Inject
    public JDBCPoolCache(final Log log,
                         final TimingClock clock,
                         final IOStreams streams,
                         final DatabaseURLs urls,
                         final Connections connections,
                         final PoolManager poolManager,
                         final @Named("db.invalidPoolTimeout") TimeDuration errorDuration,
                         final @Named("db.wallet.cache") String walletCache
    ) {
        // The wallet cache folder comes from the injected string and is handed to the pool factory
        // for every pool it creates.
        final Path walletCacheFolder = Paths.get(walletCache);
        this.poolFactory =
                new DatabasePoolFactory(log, streams, walletCacheFolder, poolManager, urls, connections);
        
        // retryAfter keeps a failed result for the db.invalidPoolTimeout duration, so repeated
        // requests fail fast instead of retrying the database each time.
        this.poolCache = MaybeValidCache.<DataSourceIdentifier, JDBCPool>builder(clock)
                .retryAfter(errorDuration)
                .build();
    }
    
    /**
     * Gets an existing jdbc pool or create a new one against the database configuration.
     *
     * @param poolLocator supplies the pool identifier, configuration and optional filter
     * @throws ConnectionPoolConfigurationException
     */
    public JDBCPool pool(final JDBCPoolLocator poolLocator)
            throws ConnectionPoolConfigurationException {
        
        // The cache key is only the pool identifier. Two locators that resolve to the same
        // identifier get the same cached entry, built with whichever filter was in force when the
        // entry was first loaded.
        final DataSourceIdentifier poolIdentifier = poolLocator.id()
                .poolIdentifier();
        
        final Configuration conf = poolLocator.conf();
        
        final MaybeValid<JDBCPool> pool = poolCache.get(poolIdentifier, new Callable<JDBCPool>() {
            @Override
            public JDBCPool call()
                    throws Exception {
                // With no configuration, the loader returns no pool instead of throwing an error.
                if (conf == null) {
                    return null;
                }
                // validatePool reports every failure as an IllegalStateException; the INVALID
                // branch below unwraps these to choose which exception to throw.
                final ConnectionDescriptor connectionDescriptor =
                        validatePool(poolIdentifier, conf);
                final DatabasePool pool = poolFactory.createPool(poolIdentifier, connectionDescriptor, conf);
                // The base pool has null privileges and modules; the filter, if any, supplies
                // them.
                final JDBCPool jdbcPool = JDBCPool.builder(pool).build();
                
                // If there are no filters, return the base pool
                final JDBCPoolFilter poolFilter = poolLocator.poolFilter();
                if (poolFilter == null) {
                    return jdbcPool;
                }
                final JDBCPool filtered = poolFilter.apply(jdbcPool);
                return filtered;
            }
        });
        
        switch (pool.validity()) {
            case INVALID:
                final Throwable cause = pool.error();
                // A ConnectionPoolException raised inside the loader is rethrown unchanged.
                if (cause instanceof ConnectionPoolException) {
                    throw (ConnectionPoolException) cause;
                } else if (cause instanceof IllegalStateException) {
                    // For example, if the test connection is refused, validatePool wraps the
                    // SQLException and this branch reports it as a configuration error. Any other
                    // wrapped cause becomes an internal server error.
                    Throwable rootCause = cause.getCause();
                    if (rootCause instanceof SQLException) {
                        throw new ConnectionPoolConfigurationException(poolIdentifier, conf, rootCause);
                    } else {
                        throw new InternalServerException(cause, new Reason[0]);
                    }
                } else if (cause instanceof SQLException) {
                    // This branch handles a bare SQLException, such as one thrown during pool
                    // creation or by the filter.
                    throw new ConnectionPoolConfigurationException(poolIdentifier, conf, cause);
                } else {
                    throw new InternalServerException(cause, new Reason[0]);
                }
            case NOT_PRESENT:
                throw new ConfigurationDoesNotExistException(poolIdentifier);
            default:
                // Only a valid cached entry reaches this line, and its pool is returned as is.
                return pool.get();
        }
    }
    
    @Override
    public void shutdown() {
        // Closing the cache ends use of its entries; after shutdown, pool() should not be called.
        poolCache.close();
    }
    
    @Override
    public void startup() {
        // no-op
    }
    
    @Override
    public MaybeValid<DataSourceIdentifier> validity(final DataSourceIdentifier id) {
        if (!id.poolType()
                .isLegacy()) {
            return null;
        }
        
        return null;
    }
    
    // Checks the configuration by opening a real connection. The descriptor is read from that live
    // connection and the configuration, and try-with-resources closes the connection before the
    // descriptor is returned.
    private ConnectionDescriptor validatePool(final DataSourceIdentifier id,
                                              final Configuration conf) {
        final ValidatedConnectionFactory factory = ValidatedConnectionFactory.from(conf);
        if (factory.isValid()) {
            try (Connection conn = factory.getConnection()) {
                final ConnectionDescriptor descriptor = ConnectionDescriptor.descriptor(conn, conf);
                return descriptor;
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        } else {
            // An invalid factory never tries to connect; its reported error becomes the cause that
            // pool() inspects.
            throw new IllegalStateException(factory.error());
        }
    }
}
