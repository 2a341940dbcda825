/*
 * Authenticates database users by opening a JDBC connection as them through a pool's connection
 * factory, and caches the result. Two levels of Guava cache are kept: an outer one keyed by pool
 * identifier, and, inside each entry, one keyed by upper-cased user name. A successful login runs
 * a PL/SQL probe that decides the user's roles and connection style. Later calls for the same user
 * reuse the cached schema and let it check the password. Failed or refused logins yield null and
 * leave nothing cached.
 */
package oracle.dbtools.common.jdbc.auth;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.config.db.SchemaConnectionFactory;
import oracle.dbtools.common.pools.SchemaType;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * JDBCAuthenticatedSchemas provides a repository for all of the authenticated schemas managed by the JDBCAuthenticatedSchemas Service.
 *
 * It maintains two caches: one of pooled connection User Schemas; and one of Authenticated User Schemas assigned from Pooled connection schemas.
 *
 * The pooled connection user schemas are used to authenticate against.
 * 
 */
@Provides
public class JDBCAuthenticatedSchemas {
    
    private final Log log;
    /**
     * Entries are created lazily in authenticate and never evicted, since the builder sets no size
     * or expiry limit.
     */
    private final Cache<DataSourceIdentifier, PoolAuthenticatedSchemas> poolAuthenticatedSchemas;
    private final RoleBasedPrincipals principals;
    /**
     * The three out parameters, in order, are: the count of rows in user_ords_schemas; whether the
     * user holds the DBA role; and whether the session sits in the CDB$ROOT container. The root
     * check runs only when DBMS_DB_VERSION.VERSION is 12 or later; otherwise it stays 0.
     */
    private static final String CHECK_CONN_STMT = 
    "declare\n" +
    " l_ords_enabled integer := 0;\n" +
    " l_dba  integer := 0;\n" +
    " l_common_user integer:= 0;\n" + 
    "begin\n" +
    " select count(1) into l_ords_enabled from user_ords_schemas;\n" + 
    " select count(1) into l_dba from user_role_privs where granted_role='DBA';\n" +
    " $IF DBMS_DB_VERSION.VERSION >= 12 $THEN\n" +
    "    select count(1) into l_common_user from dual where 'CDB$ROOT' = (select sys_context('USERENV','CON_NAME') from dual);\n" +
    " $END\n" +
    " ? := l_ords_enabled;\n" +
    " ? := l_dba;\n" +
    " ? := l_common_user;\n" +
    "end;";

    /**
     * Creates a JDBCAuthenticatedSchemas.
     * 
     * @param log Log to log activities to
     * @param principals Used to build the principals of authenticated schemas
     */
    @Inject
    JDBCAuthenticatedSchemas(final Log log, final RoleBasedPrincipals principals) {

        this.log = log;
        this.principals = principals;
        poolAuthenticatedSchemas = CacheBuilder.newBuilder().build();
    }

    /**
     * Authenticate using the SchemaConnection Factory and the CallbackHandler.
     * 
     * @param target The factory used to obtain a connection
     * @param handler The CallbackHandler for getting the NAME and PASSWORD.
     * 
     * @return {@link JDBCAuthenticatedSchema}
     */
    public JDBCAuthenticatedSchema authenticate(final SchemaConnectionFactory target, CallbackHandler handler) {

         // A handler that leaves either callback unset makes this method return null rather than
         // throw.
         NameCallback n = new NameCallback("username");
         PasswordCallback p = new PasswordCallback("password", false);
         Callback[] callbacks = new Callback[]{n, p};

         try {
              handler.handle(callbacks);
              String name = n.getName();
              char[] pwd = p.getPassword();
              if ( name != null && pwd != null) {
                   return authenticate(target,name,new String(pwd));
              }
     
         } catch (UnsupportedCallbackException | IOException e) {
              // Callback failures are rethrown unchecked, unlike connection failures, which end as
              // null.
              throw new IllegalStateException(e);
         }
         return null;
    }

    /**
     * Attempt the authenticate the userName and password using the SchemaConnectionFactory.  If successful, a JDBCAuthenticatedSchema is returned.
     *  
     * @param target The factory used to obtain a connection
     * @param userName String
     * @param password String
     * @return JDBCAuthenticatedSchema
     */
    public JDBCAuthenticatedSchema authenticate(final SchemaConnectionFactory target, final String userName, final String password) {
        if ( canAuthenticateWith(target, userName) ) {
            try {
                DataSourceIdentifier poolIdentifier = target.id().poolIdentifier();
                // The first factory seen for a pool identifier is the one stored, so later targets
                // sharing that identifier reuse its PoolAuthenticatedSchemas.
                PoolAuthenticatedSchemas poolAuthenticated = poolAuthenticatedSchemas.get(poolIdentifier, new Callable<PoolAuthenticatedSchemas>() {
                    @Override
                    public PoolAuthenticatedSchemas call() throws Exception {
                        return new PoolAuthenticatedSchemas(target);
                    }
                });
                return poolAuthenticated.authenticate(userName, password);
            } catch (ExecutionException e) {
                // Loader failures are logged at the finest level only, and the caller gets null.
                log.finest(e);
            }
        }
        return null;
    }    
    
    /**
     * Callers read parameters 1 to 3 from the returned statement and must close it.
     */
    protected CallableStatement checkConnection( Connection conn) throws SQLException {
         CallableStatement stmt = conn.prepareCall(CHECK_CONN_STMT);
         stmt.registerOutParameter(1, Types.INTEGER);
         stmt.registerOutParameter(2, Types.INTEGER);
         stmt.registerOutParameter(3, Types.INTEGER);
         stmt.execute();
         return stmt;
    }

    /**
     * Gatekeeper checked before any connection is tried. A target without a schema accepts any
     * user only in ANY_SCHEMA mode. A target with a schema needs a mode other than DISABLED, an
     * ORDS or ORDS_AND_APEX schema type, and a user name that matches the schema ignoring case.
     * For example, schema "HR" accepts user "hr".
     */
    private static boolean canAuthenticateWith(final SchemaConnectionFactory target, final String userName) {
        final JDBCAuthenticationMode authenticationMode = target.authenticationMode();
        final String schema = target.id().schema();
        if ( schema == null ) {
            return JDBCAuthenticationMode.ANY_SCHEMA == authenticationMode;
        } else {
            SchemaType schemaType = target.id().schemaType();
            return JDBCAuthenticationMode.DISABLED != authenticationMode
                    && (SchemaType.ORDS == schemaType || SchemaType.ORDS_AND_APEX == schemaType)
                    && (schema.toUpperCase().equals(userName.toUpperCase()));
        
        }
    }        
    
    
    /**
     * Per-pool store of authenticated users. It holds the pool factory it was created with, and
     * derives user-specific factories from it.
     */
    private class PoolAuthenticatedSchemas {
          


        private final Cache<String, JDBCAuthenticatedSchema> authenticatedSchemas;
        private final SchemaConnectionFactory pool;
        PoolAuthenticatedSchemas(SchemaConnectionFactory pool) {
            this.pool = pool;
            authenticatedSchemas = CacheBuilder.newBuilder().build();
            
        }
        
        JDBCAuthenticatedSchema authenticate(final String userName, final String password) {
            
            if ( authenticatedSchemas != null ) {
                try {
                    // Upper-casing the key makes "scott" and "SCOTT" share one entry. The loader
                    // runs only on a cache miss, and Guava blocks concurrent callers for the same
                    // key until it finishes.
                    JDBCAuthenticatedSchema authenticatedSchema = authenticatedSchemas.get(userName.toUpperCase(), new Callable<JDBCAuthenticatedSchema>() {

                        @Override
                        public JDBCAuthenticatedSchema call() throws Exception {
                            // A fresh factory is derived from the pool with the caller's
                            // credentials, so opening the connection is what checks the password.
                            SchemaConnectionFactory schema = pool.modify().schema(userName, password).build();
                            try( Connection conn = schema.getConnection() ) {
                                try( CallableStatement checkConn = checkConnection(conn) ) {
                                    boolean ordsEnabled = checkConn.getInt(1) > 0;
                                    boolean dba = checkConn.getInt(2) > 0;
                                    // Parameter 3 is the CDB$ROOT check, so users connected to the
                                    // root container are refused.
                                    boolean prohibitedUser = checkConn.getInt(3) > 0;
                                    if ( prohibitedUser ) {
                                        return null;
                                    }
                                    RoleBasedPrincipal.Builder principal = principals.builder(schema.id().schema());
                                    // Roles are granted only to ORDS-enabled users, and "SQL
                                    // Administrator" additionally needs the DBA role. A DBA that
                                    // is not ORDS-enabled gets no roles.
                                    if ( ordsEnabled ) {
                                        principal.add("SQL Developer");
                                        if ( dba ) {
                                            principal.add("SQL Administrator");
                                        }
                                    }   
                                    
                                    final JDBCAuthenticatedSchema.Builder authenticatedSchema = JDBCAuthenticatedSchema.builder(schema, password);
                                    // ORDS-enabled users get a proxy connection. Other users are
                                    // accepted only when the pool's mode is ANY_SCHEMA, and then
                                    // get a direct connection.
                                    if ( ordsEnabled ) {
                                        authenticatedSchema.proxyConnection(principal.build(), password);
                                    } else {
                                        JDBCAuthenticationMode authenticationMode = pool.authenticationMode();
                                        if (JDBCAuthenticationMode.ANY_SCHEMA != authenticationMode) {
                                            return null;
                                        }
                                        authenticatedSchema.directConnection(principal.build(), password);                                        
                                    } 
                                    
                                    
                                    return authenticatedSchema.build();                                  
                                }                          
                            }
                        }                        
                    });
                    
                    // A cache hit skips the database entirely, so this call on the cached schema
                    // decides whether the supplied password is accepted. A null principal yields
                    // null.
                    RoleBasedPrincipal principal = authenticatedSchema.authenticate(userName, password);
                    if ( principal != null ) {
                        return authenticatedSchema;
                    }
                } catch (ExecutionException | CacheLoader.InvalidCacheLoadException e) {
                    // a null result from the loader is not cached; the user is not authenticated
                }
            }
            return null;
        }
        
        
    }
}
