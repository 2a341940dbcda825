package oracle.dbtools.common.zip;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes a zip archive, entry by entry, to a stream.
 */
public class ZipBuilder implements Closeable {

  public ZipBuilder(final OutputStream out) {
    this.zip = new ZipOutputStream(out);
  }

  public ZipBuilder addEntry(final String name, final InputStream content) throws IOException {
    zip.putNextEntry(new ZipEntry(name));
    content.transferTo(zip);
    zip.closeEntry();
    return this;
  }

  /**
   * Finishes the archive and closes the stream.
   */
  @Override
  public void close() throws IOException {
    zip.close();
  }

  private final ZipOutputStream zip;
}
