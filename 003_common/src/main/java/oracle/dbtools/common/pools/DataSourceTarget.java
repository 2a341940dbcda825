/*
 * Declares a pooled connection target addressed by a DataSourceIdentifier, adding configuration
 * access, PDB resolution and a schema-resolution check to SchemaConnectionFactory. The nested
 * Builder narrows the parent builder's return types, so chained calls stay on
 * DataSourceTarget.Builder and build() yields a DataSourceTarget.
 */
package oracle.dbtools.common.pools;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.config.db.SchemaConnectionFactory;
import oracle.dbtools.common.jdbc.auth.JDBCAuthenticationMode;
import oracle.dbtools.plugin.api.conf.Configuration;

public interface DataSourceTarget extends SchemaConnectionFactory {

    @Override
    JDBCAuthenticationMode authenticationMode();

    Configuration conf();

    /**
     * Returns a narrower target for a PDB identifier, or null when no valid one can be derived.
     */
    DataSourceTarget resolve(String maybePDBIdentifier);

    @Override
    boolean equals(Object obj);

    @Override
    int hashCode();

    @Override
    DataSourceIdentifier id();

    @Override
    boolean isValid();

    @Override
    Builder modify();

    @Override
    String toString();

    boolean supportsSchemaResolution();

    /**
     * Every setter returns this builder type, so calls can be chained before build().
     */
    interface Builder extends SchemaConnectionFactory.Builder
    {
        @Override
        DataSourceTarget build();

        @Override
        Builder container(String container);

        @Override
        Builder pool(String pool);

        @Override
        Builder poolType(PoolType poolType);

        @Override
        Builder schema(String schema);

        @Override
        Builder schema(String username, String password);

        @Override
        Builder schemaType(SchemaType schemaType);

        @Override
        Builder service(String service);
    }
}
