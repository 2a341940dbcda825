package oracle.dbtools.jdbc.pools;

/**
 * The privileges associated with a pool.
 */
public interface JDBCPoolPrivileges {
}
