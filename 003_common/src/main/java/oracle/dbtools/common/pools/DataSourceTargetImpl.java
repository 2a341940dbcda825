/*
 * Implements DataSourceTarget on top of a Dependencies holder whose providers are looked up at
 * call time. Each call fetches the pool for this identifier from the DataSourceProvider. When a
 * connection or descriptor is needed, the pool is wrapped in a new DataSourceConnection; the
 * target stores nothing but its dependencies and identifier. resolve reads the connection's
 * descriptor to choose between switching container and appending the configured service-name
 * suffix. It keeps the derived target only if the provider reports it valid.
 */
package oracle.dbtools.common.pools;

import java.sql.Connection;
import java.sql.SQLException;

import javax.inject.Provider;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.config.db.DatabasePool;
import oracle.dbtools.common.config.db.SchemaConnectionFactoryBase;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.jdbc.DataSourceConnection;
import oracle.dbtools.common.jdbc.provider.DataSourceProvider;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.ucp.jdbc.PoolDataSource;

class DataSourceTargetImpl extends SchemaConnectionFactoryBase implements DataSourceTarget
{

  DataSourceTargetImpl(Dependencies deps,
                   DataSourceIdentifier id)
  {
    super(deps.log(), id);
    this.deps = deps;
  }

  @Override
  public Configuration conf()
  {
    // May return null; resolve checks for that before reading the suffix.
    Configuration conf = this.deps.conf(id());
    return conf;
  }

  @Override
  public ConnectionDescriptor connectionDescriptor() throws SQLException
  {
    return dataSourceConnection().descriptor();
  }

  @Override
  public Connection getConnection() throws SQLException
  {
    DataSourceConnection dataSourceConnection = dataSourceConnection();

    return dataSourceConnection.getConnection();
  }

  @Override
  public boolean isValid()
  {
    return deps.dataSources().isValid(id(), false);
  }

  @Override
  public DataSourceTargetImpl.Builder modify()
  {
    // The new builder starts from id().modify(), and build() creates a separate target rather than
    // changing this one.
    return new DataSourceTargetImpl.Builder(deps, id().modify());
  }

  public DatabasePool pool() throws SQLException
  {
    return deps.dataSources().dataSource(id());
  }

  /**
   * Example with neither service nor container set: if the descriptor allows container switching,
   * resolve("sales") tries container "SALES". Otherwise, with db.serviceNameSuffix "_svc", it
   * tries service "sales_svc". The candidate is returned only if isValid(); every other path
   * returns null.
   */
  @Override
  public DataSourceTarget resolve(String maybePDBIdentifier)
  {
    // A target that already names a service or container is not resolved further.
    boolean resolved = id().service() != null || id().container() != null;
    if (resolved)
    {
      return null;
    }
    if (NullOrEmpty.nullOrEmpty(maybePDBIdentifier))
    {
      return null;
    }

    // Failures while checking are logged at fine level and count as no switch support, so control
    // falls to the suffix path.
    boolean supportsContainerSwitch = supportsContainerSwitch();
    // Prefer switching the container; otherwise fall back to a suffixed service name.
    if (supportsContainerSwitch)
    {
      // The container name is upper-cased; the service path below uses the identifier as given.
      DataSourceTarget pdbPool = this.modify().container(maybePDBIdentifier.toUpperCase()).build();
      return pdbPool.isValid() ? pdbPool : null;
    }
    else
    {
      Configuration conf = this.conf();
      if (conf != null)
      {
        String value = conf.get("db.serviceNameSuffix");
        if (value != null)
        {
          // The service name is the PDB identifier followed by the configured suffix.
          StringBuilder b = new StringBuilder();
          b.append(maybePDBIdentifier);
          b.append(value);
          String fullyQualifiedServiceName = b.toString();
          DataSourceTarget pdbPool = this.modify().service(fullyQualifiedServiceName).build();
          return pdbPool.isValid() ? pdbPool : null;
        }
      }
    }
    return null;
  }

  @Override
  public boolean supportsSchemaResolution()
  {
    // SQL failures are logged at fine level and reported as false instead of thrown.
    Log log = deps.log();
    try
    {
      return dataSourceConnection().descriptor().supportsSchemaResolution();
    }
    catch (SQLException e)
    {
      log.fine(e);
      return false;
    }
  }

  @Override
  protected PoolDataSource dataSource() throws SQLException
  {
    // Supplies the UCP PoolDataSource of this identifier's pool to the base class.
    return pool().dataSource();
  }

  /**
   * A new wrapper is built on every call around the pool currently registered for this identifier;
   * pool() may throw SQLException.
   */
  private DataSourceConnection dataSourceConnection() throws SQLException
  {
    DatabasePool pool = pool();

    Log log = this.deps.log();

    DataSourceConnection dataSourceConnection = new DataSourceConnection(log, pool, id());

    return dataSourceConnection;
  }
  private boolean supportsContainerSwitch()
  {
    Log log = deps.log();
    try
    {
      // ConnectionPoolException is caught here too, with the same fine-level log and false result.
      return dataSourceConnection().descriptor().supportsContainerSwitch();
    }
    catch (ConnectionPoolException | SQLException e)
    {
      log.fine(e);
      return false;
    }
  }

  /**
   * Setters change the wrapped identifier builder in place and return this builder, so build()
   * always reflects every call made so far.
   */
  static class Builder implements DataSourceTarget.Builder
  {

    public Builder(Dependencies deps, DataSourceIdentifier.Builder builder)
    {
      this.deps = deps;
      this.identifier = builder;
    }

    Builder(Dependencies deps)
    {
      // Starts from an empty identifier, so only the values set afterwards are present.
      this(deps, new DataSourceIdentifier.Builder());
    }

    @Override
    public DataSourceTarget build()
    {
      return new DataSourceTargetImpl(this.deps, this.identifier.build());
    }

    @Override
    public DataSourceTargetImpl.Builder container(String container)
    {
      this.identifier.container(container);
      return this;
    }

    @Override
    public DataSourceTargetImpl.Builder pool(String pool)
    {
      this.identifier.pool(pool);
      return this;
    }

    @Override
    public DataSourceTargetImpl.Builder poolType(PoolType poolType)
    {
      this.identifier.poolType(poolType);
      return this;
    }

    @Override
    public DataSourceTargetImpl.Builder schema(String schema)
    {
      this.identifier.schema(schema);
      return this;
    }

    @Override
    public DataSourceTargetImpl.Builder schema(String schema, String password)
    {
      this.identifier.schema(schema, password);
      return this;
    }

    @Override
    public DataSourceTargetImpl.Builder schemaType(SchemaType schemaType)
    {
      this.identifier.schemaType(schemaType);
      return this;
    }

    @Override
    public DataSourceTargetImpl.Builder service(String service)
    {
      this.identifier.service(service);
      return this;
    }

    private final Dependencies deps;
    private final DataSourceIdentifier.Builder identifier;
  }

  /**
   * Holds providers rather than instances, and each accessor calls get() when used, so lookups
   * happen per call instead of at construction.
   */
  static class Dependencies
  {
    Dependencies(Provider<Log> log,
                 Provider<DataSourceProvider> dataSources,
                 Provider<DataSourceConfigurations> confs)
    {
      this.log = log;
      this.dataSources = dataSources;
      this.confs = confs;
    }

    public Log log()
    {
      return this.log.get();
    }

    Configuration conf(DataSourceIdentifier id)
    {
      return confs.get().conf(id);
    }

    private DataSourceProvider dataSources()
    {
      return this.dataSources.get();
    }

    private final Provider<DataSourceConfigurations> confs;
    private final Provider<DataSourceProvider> dataSources;
    private final Provider<Log> log;
  }

  private final Dependencies deps;
}
