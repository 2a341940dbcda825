/*
 * Pairs a connection factory with a ConnectionDescriptor, or holds the SQLException from a failed
 * test connection. Instances are built only through from(), which yields either a valid instance
 * with factory and descriptor or an invalid one with only the error. descriptor() and
 * getConnection() throw IllegalStateException on an invalid instance, so callers check isValid()
 * first.
 */
package oracle.dbtools.common.config.db;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.dbtools.common.functions.HasValidity;
import oracle.dbtools.common.functions.Validity;
import oracle.dbtools.common.jdbc.provider.HasConnection;
import oracle.dbtools.common.pools.ConnectionDescriptor;
import oracle.dbtools.plugin.api.conf.Configuration;

public class ValidatedConnectionFactory implements HasValidity<Connection>, HasConnection {
    private ValidatedConnectionFactory(final ConnectionFactory factory, final ConnectionDescriptor descriptor) {
        this.validity = Validity.VALID;
        this.factory = factory;
        this.descriptor = descriptor;
        this.error = null;
    }
    
    private ValidatedConnectionFactory(final SQLException e) {
        this.validity = Validity.INVALID;
        this.factory = null;
        this.descriptor = null;
        this.error = e;
    }
    
    public ConnectionDescriptor descriptor() {
        if (this.descriptor == null) {
            throw new IllegalStateException();
        }
        return this.descriptor;
    }
    
    public Throwable error() {
        return this.error;
    }
    
    @Override
    public Connection get() throws SQLException {
        return getConnection();
    }
    
    @Override
	public Connection getConnection() throws SQLException {
        if (this.factory == null) {
            throw new IllegalStateException();
        }
        return this.factory.getConnection();
    }
    
    @Override
    public Validity validity() {
        return this.validity;
    }
    
    /**
     * When the factory type asks for validation, one connection is opened to build the descriptor
     * and is closed by try-with-resources; a SQLException from opening, describing or closing
     * yields an invalid instance. Without validation no connection is opened and the descriptor is
     * the non-Oracle one.
     */
    public static ValidatedConnectionFactory from(final Configuration conf) {
        final ConnectionFactoryType connectionFactoryType = ConnectionFactoryType.connectionFactoryType(conf);
        // The factory is created outside the try, so only SQLException from the test connection is
        // captured; anything ConnectionFactory.from throws reaches the caller.
        final ConnectionFactory factory = ConnectionFactory.from(conf);
        if (connectionFactoryType.validate()) {
            try (Connection conn = factory.getConnection()) {
                final ConnectionDescriptor descriptor = ConnectionDescriptor.descriptor(conn, conf);
                return new ValidatedConnectionFactory(factory, descriptor);
            } catch (final SQLException e) {
                return new ValidatedConnectionFactory(e);
            }
        }
        return new ValidatedConnectionFactory(factory, ConnectionDescriptor.nonOracle());
    }
    
    private final Validity validity;
    private final Throwable error;
    private final ConnectionDescriptor descriptor;
    private final ConnectionFactory factory;
}
