/*
 * Builds a folder's global settings. It reads defaults.xml into sorted properties, merges the
 * overrides over them and hands the merged map to ConfigurationMap.
 */
package oracle.dbtools.conf.fs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import oracle.dbtools.common.util.ConfigFiles;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.SortedProperties;
import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * The global settings of a configuration folder: its defaults.xml (none when absent), with the
 * overrides on top.
 */
public class LocalConfiguration extends ConfigurationMap {

  public static final String DEFAULTS_XML = "defaults.xml";

  public LocalConfiguration(Log log, Path folder, Wallet wallet, Map<String, String> overrides) throws IOException {
    // Overrides take precedence, for example defaults a=1, b=2 with override b=x give a=1, b=x.
    super(Maps.merge(Maps.asMap(defaults(folder)), overrides));
  }

  private static SortedProperties defaults(Path folder) throws IOException {
    SortedProperties props = new SortedProperties();
    Path defaults = folder.resolve(DEFAULTS_XML);
    // A missing or non-regular defaults.xml is not an error; the empty properties leave the
    // overrides alone as the settings.
    if (Files.isRegularFile(defaults)) {
      ConfigFiles.load(props, defaults);
    }
    return props;
  }
}
