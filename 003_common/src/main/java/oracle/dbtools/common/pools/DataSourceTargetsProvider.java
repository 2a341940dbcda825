/*
 * Injectable factory for data source targets. It wraps its three injected providers in one
 * Dependencies object and shares it with every builder and target it creates. builder() presets
 * pool type and pool name, while target() wraps an existing identifier without checking its
 * validity.
 */
package oracle.dbtools.common.pools;

import javax.inject.Inject;
import javax.inject.Provider;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.jdbc.provider.DataSourceProvider;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
public class DataSourceTargetsProvider implements DataSourceTargets
{
    @Inject
    public DataSourceTargetsProvider(
            Provider<Log> log,
            Provider<DataSourceProvider> dataSources,
            Provider<DataSourceConfigurations> confs) {
        this.deps = new DataSourceTargetImpl.Dependencies(log, dataSources, confs);
    }

    @Override
    public DataSourceTarget.Builder builder(PoolType poolType, String pool) {
        return new DataSourceTargetImpl.Builder(deps).poolType(poolType).pool(pool);
    }

    @Override
    public DataSourceTarget target(DataSourceIdentifier id) {
        return new DataSourceTargetImpl(deps, id);
    }

    private final DataSourceTargetImpl.Dependencies deps;
}
