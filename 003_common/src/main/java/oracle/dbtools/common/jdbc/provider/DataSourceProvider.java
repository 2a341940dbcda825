package oracle.dbtools.common.jdbc.provider;

import java.sql.SQLException;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.config.db.DatabasePool;

/**
 * Provides a service for obtaining DatabasePools.
 * 
 *
 */
public interface DataSourceProvider {

    /**
     * Fetches a DatabasePool for a connection and schema.
     * 
     * @param id
     *            DataSourceIdentifier
     * @return DatabasePool
     * @throws SQLException
     *             if an exception occurs while creating the pool
     */
    DatabasePool dataSource(DataSourceIdentifier id) throws SQLException;

    /**
     * Test to see if the identified connection is valid, and if indicated, force
     * the pool to be (re)checked for connection validity.
     * 
     * @param id
     *            The connection to be tested
     * @param forceRefresh
     *            If true, force a (re)check the of the pool connection
     * @return Returns true if the connection is valid.
     */
    boolean isValid(DataSourceIdentifier id, boolean forceRefresh);

}
