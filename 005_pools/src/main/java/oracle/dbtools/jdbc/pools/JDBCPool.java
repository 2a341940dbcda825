/*
 * Holds a DatabasePool together with its privileges and modules, and answers container-switch and
 * schema-proxy questions by asking the pool's connection descriptor. Instances come only from the
 * nested Builder, since the constructor is private. modify() hands back a builder pre-filled with
 * the current pool, modules and privileges, so a changed copy can be built while the original
 * object stays as it was.
 */
package oracle.dbtools.jdbc.pools;

import java.util.Objects;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.config.db.DatabasePool;
import oracle.dbtools.common.pools.ConnectionDescriptor;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * Represents a DatabasePool together with its associated privileges and modules.
 */
public class JDBCPool {
    private final JDBCPoolModules modules;
    private final DatabasePool pool;
    private final JDBCPoolPrivileges privileges;

    private JDBCPool(final DatabasePool p, final JDBCPoolPrivileges privs, final JDBCPoolModules mods) {
        this.pool = p;
        this.privileges = privs;
        this.modules = mods;
    }
    
    public Configuration conf() {
    	   return pool.conf();
    }
    
    public ConnectionDescriptor descriptor(DataSourceIdentifier id) {
    	   // Passes the identifier to the schema method of the pool's descriptor and returns
    	   // whatever that call yields.
    	   return pool.descriptor().schema(id);
    }
    
    /**
     * All three fields are final, so any change goes into a new JDBCPool built from this builder,
     * and this instance is left as it is.
     */
    public JDBCPool.Builder modify() {
        return builder(pool).modules(modules).privileges(privileges);
    }

    public JDBCPoolModules modules() { return modules; }

    public DatabasePool pool() { return pool; }

    public JDBCPoolPrivileges privileges() { return privileges; }
    
    public boolean supportsContainerSwitch() {return pool.descriptor().supportsContainerSwitch(); }

    public boolean supportsSchemaProxy() { return pool.descriptor().supportsSchemaProxy();  }

    /**
     * Package-private, so code outside this package can only get a builder through modify() on an
     * existing pool.
     */
    static Builder builder(final DatabasePool pool) { return new Builder(pool); }

    public static class Builder {
        private JDBCPoolModules modules;
        private DatabasePool pool;
        private JDBCPoolPrivileges privileges;

        /**
         * Only the pool is checked for null; privileges and modules may stay unset, and build()
         * passes them on as null.
         */
        private Builder(final DatabasePool pool) { Objects.requireNonNull(pool); this.pool = pool; }

        public JDBCPool build() { return new JDBCPool(pool, privileges, modules); }

        public JDBCPool.Builder modules(final JDBCPoolModules mods) { this.modules = mods; return this; }

        public JDBCPool.Builder pool(final DatabasePool pool) { Objects.requireNonNull(pool); this.pool = pool; return this; }

        public JDBCPool.Builder privileges(final JDBCPoolPrivileges privs) { this.privileges = privs; return this; }
    }


}
