package oracle.dbtools.jdbc.pools;

/**
 * The modules associated with a pool.
 */
public interface JDBCPoolModules {
}
