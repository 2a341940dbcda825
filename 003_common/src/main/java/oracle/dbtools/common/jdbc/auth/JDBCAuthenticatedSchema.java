/*
 * Records a schema login that succeeded: the schema's connection factory, the accepted password,
 * the principal to hand back and whether the connection is a proxy one. The package-private
 * builder starts from the factory and a password. Then proxyConnection or directConnection sets
 * the principal, password and proxy flag together before build. authenticate checks later
 * credentials against what was stored.
 */
package oracle.dbtools.common.jdbc.auth;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.common.config.db.SchemaConnectionFactory;

/**
 * A schema whose user has logged in with its password, reached through a proxy connection (REST-enabled
 * schema) or a direct connection.
 */
public class JDBCAuthenticatedSchema {

    private JDBCAuthenticatedSchema(final Builder b) {
        this.schema = b.schema;
        this.password = b.password;
        this.principal = b.principal;
        this.proxy = b.proxy;
    }

    static Builder builder(final SchemaConnectionFactory schema, final String password) {
        return new Builder(schema, password);
    }

    /**
     * The principal when userName is this schema (case ignored) and password is its password, else
     * null.
     */
    public RoleBasedPrincipal authenticate(final String userName, final String password) {
        // Example: with schema HR and password "p", ("hr", "p") yields the principal, while ("HR",
        // "P") yields null, since only the user name ignores case.
        return schema.id().schema().equalsIgnoreCase(userName) && this.password.equals(password) ? principal : null;
    }

    public boolean isProxyConnection() {
        return proxy;
    }

    static class Builder {
        private Builder(final SchemaConnectionFactory schema, final String password) {
            this.schema = schema;
            this.password = password;
        }

        Builder proxyConnection(final RoleBasedPrincipal principal, final String password) {
            return connection(principal, password, true);
        }

        Builder directConnection(final RoleBasedPrincipal principal, final String password) {
            return connection(principal, password, false);
        }

        JDBCAuthenticatedSchema build() {
            return new JDBCAuthenticatedSchema(this);
        }

        /**
         * The password given here replaces the one passed to the builder's constructor.
         */
        private Builder connection(final RoleBasedPrincipal principal, final String password, final boolean proxy) {
            this.principal = principal;
            this.password = password;
            this.proxy = proxy;
            return this;
        }

        private final SchemaConnectionFactory schema;
        private String password;
        private RoleBasedPrincipal principal;
        private boolean proxy;
    }

    private final SchemaConnectionFactory schema;
    private final String password;
    private final RoleBasedPrincipal principal;
    private final boolean proxy;
}
