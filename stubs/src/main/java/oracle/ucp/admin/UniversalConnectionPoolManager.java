// Stand-in for the connection pool library's pool manager: administers started pools by name.
package oracle.ucp.admin;

import oracle.ucp.UniversalConnectionPoolException;

public interface UniversalConnectionPoolManager {

  String[] getConnectionPoolNames() throws UniversalConnectionPoolException;

  /** Closes the idle connections of the pool. */
  void purgeConnectionPool(String name) throws UniversalConnectionPoolException;

  /** Closes the pool's connections: idle ones now, borrowed ones when they are returned. */
  void stopConnectionPool(String name) throws UniversalConnectionPoolException;

  /** Stops the pool and forgets it. */
  void destroyConnectionPool(String name) throws UniversalConnectionPoolException;
}
