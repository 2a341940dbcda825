package oracle.dbtools.common.builder;

/**
 * The number of changes a builder had seen when it built an instance.
 */
public final class Version {

  private final long changes;

  Version(final long changes) {
    this.changes = changes;
  }

  @Override
  public String toString() {
    return Long.toString(changes);
  }
}
