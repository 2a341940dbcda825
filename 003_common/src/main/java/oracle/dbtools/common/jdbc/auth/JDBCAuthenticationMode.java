/*
 * Chooses how JDBC authentication behaves from two boolean configuration settings, each of which
 * defaults to false when absent.
 */
package oracle.dbtools.common.jdbc.auth;

import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.plugin.api.conf.Configuration;

public enum JDBCAuthenticationMode {
    
    DISABLED,
    ENABLED_SCHEMAS,
    ANY_SCHEMA;    
    
    public static JDBCAuthenticationMode authenticationMode(final Configuration conf) {
        JDBCAuthenticationMode authenticationMode = DISABLED;
        // jdbc.auth.enabled takes precedence: if it is true, the mode is ANY_SCHEMA whatever
        // restEnabledSql.active says. restEnabledSql.active alone gives ENABLED_SCHEMAS, and
        // neither gives DISABLED.
        final boolean jdbcAuthEnabled = PrimitiveTypes.valueOf(conf.get("jdbc.auth.enabled", "false"), Boolean.class);
        final boolean restEnabledSql = PrimitiveTypes.valueOf(conf.get("restEnabledSql.active", "false"), Boolean.class);
        if ( jdbcAuthEnabled ) {
            authenticationMode = JDBCAuthenticationMode.ANY_SCHEMA;
        } else if ( restEnabledSql ) {
            authenticationMode = JDBCAuthenticationMode.ENABLED_SCHEMAS;
        }
        return authenticationMode;
    }
}
