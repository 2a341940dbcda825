/*
 * Stands for one pool folder on disk, which counts as a pool only if it holds a regular pool.xml
 * file. locators scans a directory's entries in sorted order and keeps those that qualify. For
 * each locator, conf reads pool.xml, layers it over the global settings, reads a wallet from the
 * same folder and wraps the result in LocalPoolConfiguration. id derives a lower-cased LOCAL pool
 * name from the folder name. poolFilter uses the resource modules when they are present.
 */
package oracle.dbtools.jdbc.pools.local;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import oracle.dbtools.common.UnrecoverableException;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.conf.wallets.Wallets;
import oracle.dbtools.jdbc.pools.JDBCPoolFilter;
import oracle.dbtools.jdbc.pools.JDBCPoolLocator;
import oracle.dbtools.plugin.api.conf.Configuration;

public class LocalPoolLocator implements JDBCPoolLocator {

    private final Configuration globalSettings;
    
    /**
     * May be null, as locators passes it. In that case poolFilter returns JDBCPoolFilter.NONE.
     */
    private final transient LocalResourceModules localModules;

    private final Path poolFolder;
    
    private final transient Wallets wallets;

    private static final String POOL_CONF_FILE = "pool.xml";

    LocalPoolLocator(Configuration globalSettings, Wallets wallets, LocalResourceModules localModules, Path poolFolder) {

        this.globalSettings = globalSettings;
        this.wallets = wallets;
        this.localModules = localModules;
        this.poolFolder = poolFolder;
    }

    /**
     * Lists the pool folders among the sub-folders of folder, each as a locator over the global
     * settings. No local resource modules are known here.
     */
    public static List<LocalPoolLocator> locators(Configuration globalSettings, Path folder) throws IOException {
        List<LocalPoolLocator> locators = new ArrayList<>();
        try (Stream<Path> folders = Files.list(folder)) {
            // Sorting gives a name-ordered result. The cast lets the stream's iterator drive a
            // for-each loop, while try-with-resources closes the directory listing.
            for (Path poolFolder : (Iterable<Path>) folders.sorted()::iterator) {
                // Each locator gets its own new Wallets instance.
                LocalPoolLocator locator = new LocalPoolLocator(globalSettings, new Wallets(), null, poolFolder);
                if (locator.isPoolFolder()) {
                    locators.add(locator);
                }
            }
        }
        return locators;
    }

    public boolean isPoolFolder() {
        Path ucpConfigurationFile = poolFolder.resolve(POOL_CONF_FILE);
        // A missing file, a directory named pool.xml or a nonexistent folder all give false.
        return Files.isRegularFile(ucpConfigurationFile);
    }

    @Override
    public Configuration conf() {
        Path ucpConfigurationFile = poolFolder.resolve(POOL_CONF_FILE);

        try {
            // Read again on every call, so the next call sees edits to pool.xml.
            ConfigurationMap conf = ConfigurationMap.read(ucpConfigurationFile);

            ConfigurationMap merged = merge(globalSettings, conf);
            Wallet wallet = wallets.read(poolFolder);
            return new LocalPoolConfiguration(merged, wallet);
        } catch (IOException e) {
            throw UnrecoverableException.unrecoverable(e);
        }
    }

    @Override
    public DataSourceIdentifier id() {
        // Example: folder "Sales_Pool" gives pool name "sales_pool". Folders whose names differ
        // only in case therefore map to the same identifier.
        String poolName = poolFolder.getFileName().toString().toLowerCase();

        DataSourceIdentifier poolIdentifier = new DataSourceIdentifier.Builder().poolType(PoolType.LOCAL)
                .pool(poolName)
                .build();

        return poolIdentifier;
    }

    @Override
    public JDBCPoolFilter poolFilter() {
        return localModules == null ? JDBCPoolFilter.NONE : localModules.filter(poolFolder);
    }

    /**
     * Pool settings take precedence over the global settings.
     */
    private ConfigurationMap merge(Configuration globalSettings, ConfigurationMap conf) {
        // clear() drops the entries that modify() carried over from conf. That leaves the order of
        // the two add calls to decide which value wins for a key present in both.
        ConfigurationMap merged = conf.modify()
                .clear()
                .add(globalSettings)
                .add(conf)
                .build();

        return merged;
    }
}
