package oracle.dbtools.common.config.db;

import oracle.dbtools.common.pools.ConnectionDescriptor;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.ucp.jdbc.PoolDataSource;

/**
 * An internally managed database pool.
 *
 * <p>Once this pool is closed, it should not be used anymore. If multiple clients use the same pool, the pool can be
 * shared. In that case, then {@link PoolManager#destroy(String)} will not destroy the pool as long as it has
 * registered clients.</p>
 *
 */
public class DatabasePool implements AutoCloseable {

  /**
   * uniqueName is the key handed to the PoolManager when the pool is closed.
   */
  DatabasePool(String uniqueName, PoolManager poolManager, PoolDataSource pds, ConnectionDescriptor descriptor,
      Configuration conf) {
    this.name = uniqueName;
    this.poolManager = poolManager;
    this.pds = pds;
    this.descriptor = descriptor;
    this.conf = conf;
  }

  /**
   * This does not close the data source directly. The manager decides, and the class doc says a
   * shared pool survives while other clients are registered.
   */
  @Override
  public void close() {
    poolManager.destroy(name);
  }

  /**
   * Returns the pool specific configuration.
   *
   * @return the pool specific configuration
   */
  public Configuration conf() {
    return conf;
  }

  /**
   * Returns the data source.
   *
   * <p>Clients need to be aware that the data source use needs to be always managed, i.e. surrounded by try-with
   * statements to ensure that the connection is released back to the pool so that other can use it again. Please see
   * the JDBC or  pooled data source for further details.</p>
   *
   * <p>Note that if multiple clients use the same pool, then the pool will only be destroyed, if everyone destroyed it.
   * However, the used data source can easily be exhausted by one client if some threads do not release the connection
   * because any user of the connection will receive request time out exceptions.</p>
   *
   * @return the underlying data source.
   */
  public PoolDataSource dataSource() {
    return pds;
  }

  /**
   * Returns the {@link ConnectionDescriptor} used to create this connection.
   *
   * @return the underlying descriptor
   */
  public ConnectionDescriptor descriptor() {
    return descriptor;
  }

  @Override
  public String toString() {
    // conf is left out, since the settings can include db.password.
    return "DatabasePool [name=" + name + ", pds=" + pds + ", descriptor=" + descriptor + "]";
  }

  /**
   * The pool unique name.
   *
   * <p>If the same name is reused after the pool has been destroyed, then a new pool will be created and all
   * existing clients will have to use the new pool.</p>
   *
   * The name is determined by the {@link PoolManager}.
   */
  private final String name;
  private final transient PoolManager poolManager;
  private final PoolDataSource pds;
  private final ConnectionDescriptor descriptor;
  private final Configuration conf;

}
