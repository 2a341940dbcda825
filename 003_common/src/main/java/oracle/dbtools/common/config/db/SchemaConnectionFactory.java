package oracle.dbtools.common.config.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

import oracle.dbtools.common.di.DependencyConstraints;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.jdbc.auth.JDBCAuthenticationMode;
import oracle.dbtools.common.pools.ConnectionDescriptor;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.pools.SchemaType;

/**
 * Hands out connections for one data source identifier.
 */
public interface SchemaConnectionFactory {

  JDBCAuthenticationMode authenticationMode();

  DataSourceIdentifier id();

  boolean isValid();

  Builder modify();

  Connection getConnection() throws SQLException;

  ConnectionDescriptor connectionDescriptor() throws SQLException;

  /**
   * Registers the connection, its descriptor and this factory in services, once for each constraint.
   *
   * @return the connection, or null when the pool is not configured
   */
  Connection inject(Services.Builder services, Set<DependencyConstraints> constraints)
      throws ConnectionPoolException, SQLException, IllegalStateException;

  /**
   * Builds a factory for another identifier.
   */
  interface Builder {

    SchemaConnectionFactory build();

    Builder container(String container);

    Builder pool(String pool);

    Builder poolType(PoolType poolType);

    Builder schema(String schema);

    Builder schema(String username, String password);

    Builder schemaType(SchemaType schemaType);

    Builder service(String service);
  }
}
