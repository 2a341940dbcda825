package oracle.dbtools.common.config.file;

import java.nio.file.Path;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.common.config.Configurations;
import oracle.dbtools.common.config.MutableConfigurations;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Provides the {@link Configurations} and {@link MutableConfigurations} backed
 * by the files in the configuration folder.
 */
@Provides(value = { Configurations.class, MutableConfigurations.class })
public class ConfigurationFilesProvider extends ConfigurationFilesBase {
  
  @Inject
  public ConfigurationFilesProvider(Log log, @Named("conf-folder") java.nio.file.Path folder) {
    // The base class takes a java.io.File, so the folder must be on the default file system;
    // Path.toFile throws for any other provider.
    super(log, folder.toFile());
  }
}
