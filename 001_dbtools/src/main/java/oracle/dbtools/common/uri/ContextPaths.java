package oracle.dbtools.common.uri;

/**
 * Parses context paths.
 */
public final class ContextPaths {

  private static final ContextPaths INSTANCE = new ContextPaths();

  private ContextPaths() {
  }

  public static ContextPaths instance() {
    return INSTANCE;
  }

  /**
   * @param servletContextPath The context path text, e.g. {@code /app}; null, empty or {@code /} is
   *          the root context
   */
  public ContextPath contextPath(String servletContextPath) {
    String path = servletContextPath == null ? "" : servletContextPath;
    while (path.startsWith("/")) {
      path = path.substring(1);
    }
    while (path.endsWith("/")) {
      path = path.substring(0, path.length() - 1);
    }
    return new ContextPath(path);
  }
}
