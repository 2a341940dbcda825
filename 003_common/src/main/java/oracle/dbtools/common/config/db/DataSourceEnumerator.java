package oracle.dbtools.common.config.db;

/**
 * Lists the configured pools.
 */
public interface DataSourceEnumerator {

  Iterable<DataSourceIdentifier> dataSourceIdentifiers();
}
