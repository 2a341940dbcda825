package oracle.dbtools.conf.rest;

import java.io.IOException;
import java.io.InputStream;

import oracle.dbtools.common.zip.ZipBuilder;

/**
 * Exports configuration files into a zip and stores them back.
 */
public interface ConfigurationSerializer {

  void retrieveConfiguration(ZipBuilder zip) throws IOException;

  Updater startUpdate();

  /**
   * One update: resources are stored, then finish() applies them.
   */
  interface Updater {

    /**
     * @return false when the name is not accepted
     */
    boolean storeConfigurationResource(String name, InputStream content) throws IOException;

    void finish();
  }
}
