/*
 * Looks up the configuration that applies to a data source identifier.
 */
package oracle.dbtools.common.pools;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.plugin.api.conf.Configuration;

public interface DataSourceConfigurations
{
  Configuration conf(DataSourceIdentifier id);
}
