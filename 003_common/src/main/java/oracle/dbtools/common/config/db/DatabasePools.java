/*
 * Keeps one connection pool per pool identifier in a cache whose entries hold a built pool, no
 * pool, or the error from the last failed load, with failed loads retried after the injected
 * db.invalidPoolTimeout. Every lookup, whether for a data source, a validity result or a boolean
 * check, goes through pool(). On a cache miss, pool() runs a DatabasePoolLoader, which reads the
 * configuration, opens a test connection, runs the APEX pool-config check and asks
 * DatabasePoolFactory to build the pool. Configuration updates go through Updater, whose finish()
 * reloads the affected entries. Removed valid pools are closed by the shared PoolDestroyer, and
 * shutdown() closes the whole cache.
 */
package oracle.dbtools.common.config.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.common.functions.MaybeValid;
import oracle.dbtools.common.functions.MaybeValidCache;
import oracle.dbtools.common.functions.Validity;
import oracle.dbtools.common.jdbc.ConfigurationDoesNotExistException;
import oracle.dbtools.common.jdbc.ConnectionPoolConfigurationException;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.jdbc.provider.DataSourceProvider;
import oracle.dbtools.common.jdbc.provider.HasConnection;
import oracle.dbtools.common.pools.ConnectionDescriptor;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.timing.TimingClock;
import oracle.dbtools.common.ucp.Connections;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.common.zip.ZipBuilder;
import oracle.dbtools.conf.rest.ConfigurationSerializer;
import oracle.dbtools.plugin.api.Lifecycle;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
@Priority(Integer.MAX_VALUE - 4)
@ApplicationScoped
public class DatabasePools implements DataSourceProvider, Lifecycle, DataSourceValidity, ConfigurationSerializer {
    
    @Inject
    DatabasePools(final Log log, final TimingClock clock, final IOStreams streams, final DataSourceConfigurationsProvider confs, final DatabaseURLs urls, final PoolManager poolManager, final Connections callbacks, @Named("db.invalidPoolTimeout") final TimeDuration errorDuration, @Named("db.wallet.cache") final String walletCache) {
        this.confs = confs;
        this.log = log;
        // The cache is timed by the injected clock and is given POOL_DESTROYER as its removal
        // listener, so a pool replaced by reload or dropped on close is closed rather than left
        // holding connections.
        this.pools = MaybeValidCache.<DataSourceIdentifier, DatabasePool>builder(clock).retryAfter(errorDuration).onRemoval(POOL_DESTROYER).build();
        
        final Path walletCacheFolder = Paths.get(walletCache);
        
        // The factory is built once here and receives the wallet cache folder as a resolved Path,
        // so every pool this instance builds shares the same folder.
        this.poolFactory = new DatabasePoolFactory(log, streams, walletCacheFolder, poolManager, urls, callbacks);
    }

    @Override
    public DatabasePool dataSource(final DataSourceIdentifier id) throws SQLException, ConnectionPoolException {
        final MaybeValid<DatabasePool> pool = pool(id);
        switch (pool.validity()) {
        case NOT_PRESENT:
            throw new ConfigurationDoesNotExistException(id);
        case INVALID:
            throw pool.errorAs(ConnectionPoolException.class).duplicate();
        default:
            return pool.get();
        }
    }
    
    @Override
    public boolean isValid(final DataSourceIdentifier id, final boolean logError) {
        boolean valid = false;
        try {
            final MaybeValid<DatabasePool> pool = pool(id);
            if (pool.validity().isValid()) {
                valid = true;
            } else {
                if (logError) {
                    switch (pool.validity()) {
                    case NOT_PRESENT:
                        this.log.finest("Service: " + id + " does not exist");
                        break;
                    default:
                        final ConnectionPoolException e = pool.errorAs(ConnectionPoolException.class);
                        this.log.severe(e);
                        break;
                    }
                }
                valid = false;
            }
        } catch (final ConfigurationDoesNotExistException e) {
            if (logError) {
                this.log.finest("Pool: " + id + " does not exist");
            }
        }
        return valid;
    }
    
    @Override
    public void retrieveConfiguration(final ZipBuilder zip) throws IOException {
        this.confs.retrieveConfiguration(zip);
    }
    
    /**
     * Returns the int in the first column of the first row, or 0 on any Throwable, which is logged
     * only at finest. For example, an empty result makes getInt fail after next() returns false,
     * so the method gives 0, the same value a real count of zero gives.
     */
    public int schemaCount(final HasConnection connectionFactory, final DataSourceIdentifier id, final String schemaCountStmt) {
        int schemaCount = 0;
        try {
            
            Connection conn = null;
            PreparedStatement stmt = null;
            ResultSet rs = null;
            try {
                conn = connectionFactory.getConnection();
                stmt = conn.prepareStatement(schemaCountStmt);
                rs = stmt.executeQuery();
                rs.next();
                schemaCount = rs.getInt(1);
            } finally {
                // Closes in reverse order of opening, in the finally block, so a failed prepare or
                // query still releases whatever was opened.
                Closeables.close(rs, stmt, conn);
            }
        } catch (final Throwable t) {
            this.log.finest(t);
        }
        return schemaCount;
    }

    @Override
    public void shutdown() {
        this.pools.close();
    }

    @Override
    public void startup() {
    }
    
    @Override
    public ConfigurationSerializer.Updater startUpdate() {
        return new Updater(this.confs.startUpdate());
    }
    
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("Database Pool Statistics:\n");
        for (final Map.Entry<DataSourceIdentifier, MaybeValid<DatabasePool>> pool : this.pools.asMap().entrySet()) {
            builder.append(pool.getKey());
            final MaybeValid<DatabasePool> instance = pool.getValue();
            builder.append(": ");
            if (Validity.VALID == instance.validity()) {
                builder.append("valid\n");
            } else {
                builder.append(instance.error().toString());
            }
            builder.append("\n");
        }
        builder.append("\n");
        return builder.toString();
    }
    
    @Override
    public MaybeValid<DataSourceIdentifier> validity(final DataSourceIdentifier id) {
        if (id.poolType().isLegacy()) {
            final MaybeValid<DatabasePool> pool = pool(id);
            return pool.transform((t) -> {
                return id;
            });
        }
        return null;
    }

    private DatabasePool createPool(final DataSourceIdentifier id, final ConnectionDescriptor descriptor, final Configuration conf) throws ConnectionPoolException {
        
        final DatabasePool pool = this.poolFactory.createPool(id, descriptor, conf);
        return pool;
    }
    
    private MaybeValid<DatabasePool> pool(final DataSourceIdentifier id) {
        // The cache is keyed by poolIdentifier(), so every id that reduces to the same pool
        // identifier shares one pool and one cached error.
        final DataSourceIdentifier poolKey = id.poolIdentifier();
        return pools.get(poolKey, new DatabasePoolLoader(id));
    }

    /**
     * Acts only on ORDS_PUBLIC_USER pools. It derives the schema-less ORDS identifier and its
     * APEX_LISTENER sibling, then compares APEX's pool_config row count with the APEX-enabled rows
     * in ords_metadata.unified_pool_config. For example, counts of 3 and 0 log the severe message,
     * while 0 and 0 log nothing. Because schemaCount returns 0 on failure, a failing ORDS query
     * combined with a nonzero APEX count also logs the message.
     */
    private void validateApexPoolConfigView(final DataSourceIdentifier id, final ValidatedConnectionFactory connectionFactory) {
        final PoolType type = id.poolType();
        if (PoolType.ORDS_PUBLIC_USER == type) {
            final DataSourceIdentifier ordsSchema = id.modify().schema(null).poolType(PoolType.ORDS_PUBLIC_USER).build();
            final DataSourceIdentifier apexListener = ordsSchema.modify().poolType(PoolType.APEX_LISTENER).build();
            final Configuration apexListenerConf = this.confs.conf(apexListener);
            // The check is skipped quietly when no APEX_LISTENER configuration exists or its
            // connection cannot be validated.
            if (apexListenerConf != null) {
                final ValidatedConnectionFactory apexListenerConnectionFactory = ValidatedConnectionFactory.from(apexListenerConf);
                if (apexListenerConnectionFactory.isValid()) {
                    final int apexListenerCount = schemaCount(apexListenerConnectionFactory, apexListener, "select count(*) from pool_config");
                    final int ordsPublicUserCount = schemaCount(connectionFactory, ordsSchema, "select count(*) from ords_metadata.unified_pool_config where schema_type = 'BOTH' or schema_type = 'APEX' or schema_type is NULL");
                    if (ordsPublicUserCount == 0 && apexListenerCount != 0) {
                        final String productName = Version.INSTANCE.getProductName();
                        final StringBuilder msg = new StringBuilder();
                        msg.append("*** The pool named: ");
                        msg.append(ordsSchema);
                        msg.append(" is reporting no APEX workspaces are enabled for RESTful Services,\n but the pool named: ");
                        msg.append(apexListener);
                        msg.append(" is reporting ");
                        msg.append(apexListenerCount);
                        msg.append(" workspaces are enabled.\n");
                        msg.append("This implies APEX was installed after " + productName);
                        msg.append(". Please run the following command and restart " + productName + ":\n");
                        msg.append("\tjava -jar ");
                        msg.append(Version.INSTANCE.getProductAbbreviation());
                        msg.append(".war validate --database ");
                        final String poolName = ordsSchema.pool();
                        msg.append(poolName);
                        msg.append("\n");
                        msg.append("APEX based RESTful Services, including those used to serve static resources will not function until this has been done.\n***");
                        this.log.severe(msg.toString());
                    }
                }
            }
        }
    }
    
    /**
     * Returns the factory only when its test connection succeeded; otherwise it throws
     * ConnectionPoolConfigurationException carrying the id, the configuration and the underlying
     * error.
     */
    private ValidatedConnectionFactory validateConnection(final DataSourceIdentifier id, final Configuration conf) throws ConnectionPoolException {
        
        final ValidatedConnectionFactory factory = ValidatedConnectionFactory.from(conf);
        if (factory.isValid()) { 
            return factory;
        }
        throw new ConnectionPoolConfigurationException(id, conf, factory.error());
    }
    
    /**
     * Loads one pool in a fixed order: configuration, connection validation, APEX check, then
     * creation. The APEX check needs the validated factory, and creation needs its descriptor.
     */
    private final class DatabasePoolLoader implements Callable<DatabasePool> {

        public DatabasePoolLoader(final DataSourceIdentifier id) {
            this.id = id;
        }
        
        @Override
        public DatabasePool call() throws ConnectionPoolException {
            final DataSourceIdentifier poolKey = this.id.poolIdentifier();
            final Configuration conf = DatabasePools.this.confs.conf(poolKey);
            if (conf == null) {
                // A null result signals that no configuration exists for this pool identifier, as
                // opposed to a load error.
                return null;
            }
            final ValidatedConnectionFactory validated = validateConnection(poolKey, conf);
            validateApexPoolConfigView(poolKey, validated);
            final DatabasePool pool = createPool(poolKey, validated.descriptor(), conf);
            return pool;
        }
        
        private final DataSourceIdentifier id;
    }
    
    class Updater implements ConfigurationSerializer.Updater {
        
        Updater(final DataSourceConfigurationsProvider.Updater delegate) {
            this.delegate = delegate;
        }

        @Override
        public void finish() {
            // A null list from the delegate means every currently cached key is reloaded;
            // otherwise only the listed ids are reloaded.
            final List<DataSourceIdentifier> updated = this.delegate.finish();
            if (updated == null) { /* reload all */
                final Set<DataSourceIdentifier> existing = pools.cached();
                for (final DataSourceIdentifier id : existing) {
                    reconfigure(id);
                }
                DatabasePools.this.log.info("reloaded pools: " + existing);
            } else {
                for (final DataSourceIdentifier id : updated) {
                    reconfigure(id);
                }
                DatabasePools.this.log.info("reloaded pools: " + updated);
            }
        }
        
        @Override
        public boolean storeConfigurationResource(final String name, final InputStream content) throws IOException {
            return this.delegate.storeConfigurationResource(name, content);
        }
        
        /**
         * Reloads with a fresh loader, using the id as given as the cache key.
         */
        private void reconfigure(final DataSourceIdentifier id) {
            final DatabasePoolLoader loader = new DatabasePoolLoader(id);
            DatabasePools.this.pools.reload(id, loader);
        }
        
        private final DataSourceConfigurationsProvider.Updater delegate;
    }
    
    private final static class PoolDestroyer implements MaybeValidCache.RemovalListener<DataSourceIdentifier, DatabasePool> {
        
        @Override
        public void onRemoval(final MaybeValidCache.RemovalEvent<DataSourceIdentifier, DatabasePool> event) {
            // Only valid entries hold a pool; absent or failed entries have nothing to close.
            if (event.isValid()) {
                final DatabasePool pool = event.getUnchecked();
                pool.close();
            }
        }
    }
    
    private final Log log;
    private volatile DatabasePoolFactory poolFactory;
    private final MaybeValidCache<DataSourceIdentifier, DatabasePool> pools;
    private final DataSourceConfigurationsProvider confs;
    
    private static final PoolDestroyer POOL_DESTROYER = new PoolDestroyer();
}
