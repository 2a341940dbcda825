package oracle.dbtools.plugin.api.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface IOStreams {

  InputStream asInputStream(byte[] bytes) throws IOException;

  /**
   * Copies {@code in} to {@code out}; closes neither.
   */
  void copy(InputStream in, OutputStream out) throws IOException;
}
