/*
 * Maps each configuration name to a `<name>.xml` file in one folder. get reads that file and put
 * writes it. get returns null when no regular file exists for the name, and it wraps a read
 * failure in UncheckedIOException. put copies the non-null values into SortedProperties, writes
 * them as XML and logs the name. Both methods build the path through file, so get finds what put
 * stored under the same name.
 */
package oracle.dbtools.common.config.file;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Path;

import oracle.dbtools.common.config.MutableConfigurations;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.SortedProperties;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Configurations stored as {@code <name>.xml} files (XML properties format) of a folder.
 */
public class ConfigurationFilesBase implements MutableConfigurations {

  private final Log log;
  private final Path folder;

  protected ConfigurationFilesBase(Log log, File folder) {
    this.log = log;
    this.folder = folder.toPath();
  }

  @Override
  public Configuration get(String name) {
    Path file = file(name);
    // A missing path, or a folder with that name, gives null rather than an error. A parse or read
    // failure becomes unchecked because the Configurations contract declares no IOException.
    if (!java.nio.file.Files.isRegularFile(file)) {
      return null;
    }
    try {
      return ConfigurationMap.read(file);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  @Override
  public void put(String name, Configuration conf) throws IOException {
    SortedProperties props = new SortedProperties();
    // Keys whose value is null are skipped, since Properties cannot hold a null value, so such
    // keys are absent when the file is read back.
    for (String key : conf.propertyNames()) {
      String value = conf.get(key);
      if (value != null) {
        props.setProperty(key, value);
      }
    }
    // The folder is prepared before the output stream is opened, so the first put into a folder
    // that does not exist yet can write its file.
    Files.mkdirs(folder);
    try (OutputStream out = Files.outputStream(file(name))) {
      props.storeToXML(out, null);
    }
    log.fine("Stored configuration: " + name);
  }

  /**
   * The name is used as given, for example folder conf and name pool give conf/pool.xml.
   */
  private Path file(String name) {
    return folder.resolve(name + ".xml");
  }
}
