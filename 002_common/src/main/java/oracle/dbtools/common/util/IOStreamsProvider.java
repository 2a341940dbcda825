/*
 * Hands every caller one stateless IOStreams, built once when the class loads. Its asInputStream
 * and copy methods delegate to the JDK.
 */
package oracle.dbtools.common.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import oracle.dbtools.plugin.api.io.IOStreams;

/**
 * The shared {@link IOStreams}, for use without dependency injection.
 */
public final class IOStreamsProvider {

  private static final IOStreams INSTANCE = new PlainIOStreams();

  private IOStreamsProvider() {
  }

  public static IOStreams getInstance() {
    return INSTANCE;
  }

  private static final class PlainIOStreams implements IOStreams {

    @Override
    public InputStream asInputStream(byte[] bytes) throws IOException {
      // The stream reads the caller's array directly, so later changes to the array show through.
      return new ByteArrayInputStream(bytes);
    }

    @Override
    public void copy(InputStream in, OutputStream out) throws IOException {
      // Reads to end of stream and leaves both streams open.
      in.transferTo(out);
    }
  }
}
