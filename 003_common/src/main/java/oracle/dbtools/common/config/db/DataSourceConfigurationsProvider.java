/*
 * Builds each pool's configuration by merging a shared defaults file with that pool's XML file
 * from a pool subfolder, and caches the merged result per identifier. Pools are enumerated by
 * listing the XML files in that subfolder, and the same files can be exported into a zip. An
 * Updater writes the defaults file or pool files and, on finish, invalidates the cache entries
 * that are affected. Without a conf folder, conf returns null and no identifiers are enumerated.
 */
package oracle.dbtools.common.config.db;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.common.pools.DataSourceConfigurations;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.util.ConfigFiles;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.SortedProperties;
import oracle.dbtools.common.zip.ZipBuilder;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * The default data source configuration provider.
 *
 */
@Provides({ DataSourceConfigurationsProvider.class, DataSourceConfigurations.class, DataSourceEnumerator.class })
@ApplicationScoped
public class DataSourceConfigurationsProvider implements DataSourceConfigurations, DataSourceEnumerator {

  @Inject
  DataSourceConfigurationsProvider(Log log, IOStreams streams, @Optional @Named("conf-folder") Path confFolder) {
    this.log = log;
    this.streams = streams;
    // poolFolder and confs are null when no conf folder is injected; conf and
    // dataSourceIdentifiers test confs for null before using either.
    poolFolder = confFolder == null ? null : poolFolder(confFolder);
    defaultConf = defaultConf(confFolder);
    // No size or expiry limit is set, so an entry stays cached until Updater.finish invalidates
    // it.
    confs = confFolder == null ? null : CacheBuilder.newBuilder().build(new ConfigurationLoader());
  }

  @Override
  public Configuration conf(DataSourceIdentifier id) {
    if (confs == null) {
      return null;
    }
    try {
      // Checked failures from ConfigurationLoader.load reach here wrapped in ExecutionException.
      // Guava does not cache failures, so a later call tries to load again.
      return confs.get(id);
    } catch (ExecutionException e) {
      Throwable cause = e.getCause();
      if (cause instanceof RuntimeException) {
        throw (RuntimeException) cause;
      }
      // The class is compared exactly, so only a plain NoSuchFileException (a missing defaults or
      // pool file) is logged quietly. Subclasses and other I/O errors are logged as warnings, and
      // both cases return null.
      if (NoSuchFileException.class == cause.getClass()) {
        // not having configuration isn't an error
        log.finer(e);
      } else {
        log.warning(e);
      }
      return null;
    }
  }

  @Override
  public Iterable<DataSourceIdentifier> dataSourceIdentifiers() {
    if (confs == null) {
      return Collections.emptySet();
    }
    Set<DataSourceIdentifier> ids = new LinkedHashSet<>();
    // A missing folder gives an empty set. If listing fails partway, the identifiers collected so
    // far are returned after a warning.
    if (poolFolder != null && Files.exists(poolFolder)) {
      try (DirectoryStream<Path> poolFiles = Files.newDirectoryStream(poolFolder, "*.xml")) {
        for (Path poolFile : poolFiles) {
          String name = poolFile.getFileName().toString();
          PoolType poolType = PoolType.poolType(name);
          String basePoolName = PoolType.basePoolName(name);
          // The LinkedHashSet drops duplicate identifiers and keeps the directory listing order.
          DataSourceIdentifier id = DataSourceIdentifier.builder(basePoolName).poolType(poolType).build();
          ids.add(id);
        }
      } catch (IOException e) {
        log.warning(e);
      }
    }
    return ids;
  }

  // Requires an instance built with a conf folder, because poolFolder is dereferenced directly.
  void retrieveConfiguration(ZipBuilder zip) throws IOException {
    Path confFolder = poolFolder.getParent();
    add(zip, DEFAULTS_FILE_NAME, defaultConf);
    try (DirectoryStream<Path> poolFiles = Files.newDirectoryStream(poolFolder, "*.xml")) {
      for (Path poolFile : poolFiles) {
        // Entry names are relative to the conf folder, so pool.xml becomes "conf/pool.xml" on a
        // '/' file system. This is the form storeConfigurationResource accepts.
        String name = confFolder.relativize(poolFile).toString();
        add(zip, name, poolFile);
      }
    }
  }

  // Call finish only after every storeConfigurationResource call, so that the cache is invalidated
  // once for everything that was written.
  Updater startUpdate() {
    return new Updater();
  }

  class Updater {
    List<DataSourceIdentifier> finish() {
      // A null return means every pool may have changed, because each one inherits the defaults.
      if (defaultsUpdated) {
        // invalidate everything
        confs.invalidateAll();
        return null;
      }
      for (DataSourceIdentifier id : updatedPools) {
        confs.invalidate(id);
      }
      return updatedPools;
    }

    boolean storeConfigurationResource(String name, InputStream content) throws IOException {
      // Matched case-insensitively, but always written to the defaultConf path.
      if (DEFAULTS_FILE_NAME.equalsIgnoreCase(name)) {
        store(defaultConf, content);
        defaultsUpdated = true;
        return true;
      }
      if (name.startsWith("conf/") && name.endsWith(".xml")) {
        // The name is resolved against the conf folder and normalized. For example,
        // "conf/../defaults.xml" becomes the defaults path, which is not under poolFolder, so it
        // is rejected with false and nothing is written.
        Path path = defaultConf.getParent().resolve(name).normalize();
        if (!path.startsWith(poolFolder.normalize())) {
          return false;
        }
        store(path, content);
        String text = path.getFileName().toString();
        String basePoolName = PoolType.basePoolName(text);
        PoolType poolType = PoolType.poolType(text);
        DataSourceIdentifier id = DataSourceIdentifier.builder(basePoolName).poolType(poolType).build();
        // Storing the same file twice adds its identifier twice.
        updatedPools.add(id);
        return true;
      }
      return false;
    }

    private boolean defaultsUpdated = false;
    private final List<DataSourceIdentifier> updatedPools = new ArrayList<>();

  }

  private final class ConfigurationLoader extends CacheLoader<DataSourceIdentifier, Configuration> {
    @Override
    public Configuration load(DataSourceIdentifier id) throws Exception {
      // The defaults file must exist: a missing one fails the load with NoSuchFileException even
      // when the pool file is present.
      Map<String, String> defaultSettings = load(defaultConf);
      String confName = id.poolType().poolName(id.pool());
      Path poolConf = poolFolder.resolve(confName + ".xml");
      Map<String, String> poolSettings = load(poolConf);
      // merge default and pool specific configurations
      Map<String, String> merged = new LinkedHashMap<>(defaultSettings);
      // Pool values replace defaults that have the same key.
      merged.putAll(poolSettings);
      boolean hasServiceNameSuffix = merged.containsKey("db.serviceNameSuffix");
      String serviceName = id.service();
      // For example, with db.serviceNameSuffix present in either file and id.service() returning
      // "svc", db.servicename becomes "svc", whatever either file set.
      if (hasServiceNameSuffix && serviceName != null) {
        merged.put("db.servicename", serviceName);
      }
      return new ConfigurationMap(merged);
    }

    private Map<String, String> load(Path resource) throws IOException {
      SortedProperties props = new SortedProperties();
      if (Files.exists(resource)) {
        ConfigFiles.load(props, resource);
        return Maps.asMap(props);
      }
      // This exception is what conf reports at finer level and turns into null.
      throw new NoSuchFileException(resource.toString());
    }
  }

  private void add(ZipBuilder zip, String zipPath, Path diskPath) throws IOException {
    try (InputStream content = Files.newInputStream(diskPath)) {
      zip.addEntry(zipPath, content);
    }
  }

  private void store(Path path, InputStream content) throws IOException {
    try (OutputStream out = Files.newOutputStream(path)) {
      streams.copy(content, out);
    }
  }

  static Path defaultConf(Path confFolder) {
    return confFolder == null ? null : confFolder.resolve("defaults.xml");
  }

  static Path poolFolder(Path confFolder) {
    // Resolves to the "conf" subfolder, which is both the export prefix and the required prefix
    // for pool uploads.
    return confFolder == null ? null : confFolder.resolve("conf/");
  }

  private final LoadingCache<DataSourceIdentifier, Configuration> confs;
  private final Path defaultConf;
  private final Log log;
  private final Path poolFolder;
  private final IOStreams streams;

  private static final String DEFAULTS_FILE_NAME = "defaults.xml";
}
