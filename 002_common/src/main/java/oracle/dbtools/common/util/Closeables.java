package oracle.dbtools.common.util;

/**
 * Quiet closing.
 */
public final class Closeables {

  private Closeables() {
  }

  /**
   * Closes each resource in argument order; nulls are skipped and failures ignored.
   */
  public static void close(AutoCloseable... resources) {
    for (AutoCloseable resource : resources) {
      if (resource != null) {
        try {
          resource.close();
        }
        catch (Exception e) {
          // ignored: closing is best effort
        }
      }
    }
  }
}
