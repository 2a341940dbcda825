/*
 * Base for schema connection factories. Subclasses supply the configuration and the UCP data
 * source, and this class keeps the id and log. inject() obtains a connection and registers it, the
 * connection descriptor and the factory itself in a Services builder under each requested
 * constraint. It also closes the connection on any failure and maps a missing configuration to a
 * null result.
 */
package oracle.dbtools.common.config.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

import oracle.dbtools.common.di.DependencyConstraints;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.jdbc.auth.JDBCAuthenticationMode;
import oracle.dbtools.common.pools.ConnectionDescriptor;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.ucp.jdbc.PoolDataSource;

public abstract class SchemaConnectionFactoryBase implements SchemaConnectionFactory {

    protected SchemaConnectionFactoryBase(final Log log, DataSourceIdentifier id) {
        this.log = log;
        this.id = id;
    }
    
    @Override
    public JDBCAuthenticationMode authenticationMode() {
        // An id with a container always disables JDBC authentication, whatever the configuration
        // says.
        if (id().container() != null) {
            return JDBCAuthenticationMode.DISABLED;
        }
        return JDBCAuthenticationMode.authenticationMode(conf());
    }
    
    @Override
    public final DataSourceIdentifier id() {
        return this.id;
    }
    
    @Override
    public Connection inject(final Services.Builder services, final Set<DependencyConstraints> constraints) throws ConnectionPoolException, SQLException, IllegalStateException {
        
        Connection conn = null;
        try {
            final PoolDataSource ds = dataSource();
            if (ds != null && constraints.contains(DependencyConstraints.NO_CONSTRAINTS)) {
                services.set(PoolDataSource.class, ds);
            }
            conn = getConnection();
            for (final DependencyConstraints constraint : constraints) {
                services.set(Connection.class, conn, constraint);
                services.set(ConnectionDescriptor.class, connectionDescriptor(), constraint);
                services.set(SchemaConnectionFactory.class, this, constraint);
            }
            return conn;
        } catch (final ConnectionPoolException e) {
            Closeables.close(conn);
            switch (e.error()) {
            case CONFIGURATION_DOES_NOT_EXIST: {
                return null;
            }
            default: {
                this.log.warning(e);
                throw e;
            }
            }
        } catch (final SQLException e) {
            Closeables.close(conn);
            throw e;
        } catch (final Throwable t) {
            Closeables.close(conn);
            throw new IllegalStateException(t);
        }
    }
    
    @Override
    public String toString() {
        return this.id.toString();
    }
 
    protected abstract Configuration conf();
    
    protected abstract PoolDataSource dataSource() throws SQLException;
    
    protected final Log log;
    private final DataSourceIdentifier id;
}
