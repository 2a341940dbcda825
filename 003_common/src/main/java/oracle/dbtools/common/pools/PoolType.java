package oracle.dbtools.common.pools;

/**
 * The kind of a pool. Each file-based type has its own suffix to the pool name in the name of its
 * configuration file: a plain {@code <pool>.xml} is the ORDS_PUBLIC_USER pool, {@code <pool>_al.xml}
 * the APEX_LISTENER pool of the same pool. LOCAL pools come from local pool folders.
 */
public enum PoolType {
  ORDS_PUBLIC_USER(""), APEX_LISTENER("_al"), LOCAL(null);

  PoolType(final String suffix) {
    this.suffix = suffix;
  }

  /**
   * The type of the pool whose configuration file has this name ({@code .xml} optional).
   */
  public static PoolType poolType(final String fileName) {
    final String name = stripXml(fileName);
    return name.endsWith(APEX_LISTENER.suffix) ? APEX_LISTENER : ORDS_PUBLIC_USER;
  }

  /**
   * The pool whose configuration file has this name ({@code .xml} optional).
   */
  public static String basePoolName(final String fileName) {
    final String name = stripXml(fileName);
    return name.substring(0, name.length() - poolType(name).suffix.length());
  }

  /**
   * The name of the configuration file (without {@code .xml}) of the pool of this type.
   */
  public String poolName(final String pool) {
    return suffix == null ? pool : pool + suffix;
  }

  /**
   * True for the types configured by files of the pool folder.
   */
  public boolean isLegacy() {
    return suffix != null;
  }

  private static String stripXml(final String fileName) {
    return fileName.endsWith(".xml") ? fileName.substring(0, fileName.length() - 4) : fileName;
  }

  private final String suffix;
}
