// Stand-in for the connection pool library's pool manager (one per JVM): knows each pool that has started, by name.
package oracle.ucp.admin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.ucp.UniversalConnectionPoolException;
import oracle.ucp.jdbc.PoolDataSourceImpl;

public final class UniversalConnectionPoolManagerImpl implements UniversalConnectionPoolManager {

  private static final UniversalConnectionPoolManagerImpl INSTANCE = new UniversalConnectionPoolManagerImpl();

  private final Map<String, PoolDataSourceImpl> pools = new ConcurrentHashMap<>();

  private UniversalConnectionPoolManagerImpl() {
  }

  public static UniversalConnectionPoolManager getUniversalConnectionPoolManager() throws UniversalConnectionPoolException {
    return INSTANCE;
  }

  /** Called by a pool when it starts. */
  public static void register(String name, PoolDataSourceImpl pool) {
    INSTANCE.pools.put(name, pool);
  }

  @Override
  public String[] getConnectionPoolNames() throws UniversalConnectionPoolException {
    return pools.keySet().toArray(new String[0]);
  }

  @Override
  public void purgeConnectionPool(String name) throws UniversalConnectionPoolException {
    pool(name).purge();
  }

  @Override
  public void stopConnectionPool(String name) throws UniversalConnectionPoolException {
    pool(name).stop();
  }

  @Override
  public void destroyConnectionPool(String name) throws UniversalConnectionPoolException {
    pool(name).stop();
    pools.remove(name);
  }

  private PoolDataSourceImpl pool(String name) throws UniversalConnectionPoolException {
    final PoolDataSourceImpl pool = name == null ? null : pools.get(name);
    if (pool == null) {
      throw new UniversalConnectionPoolException("No connection pool named " + name);
    }
    return pool;
  }
}
