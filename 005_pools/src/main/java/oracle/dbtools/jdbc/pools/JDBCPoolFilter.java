package oracle.dbtools.jdbc.pools;

/**
 * Turns a pool into the pool that callers receive.
 */
public interface JDBCPoolFilter {
    /** Hands the pool back as it is. */
    JDBCPoolFilter NONE = pool -> pool;

    JDBCPool apply(JDBCPool pool);
}
