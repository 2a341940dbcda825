// Stand-in for the connection pool library's pool data source factory.
package oracle.ucp.jdbc;

public final class PoolDataSourceFactory {

  private PoolDataSourceFactory() {
  }

  /** A new, unconfigured pool data source. */
  public static PoolDataSource getPoolDataSource() {
    return new PoolDataSourceImpl();
  }
}
