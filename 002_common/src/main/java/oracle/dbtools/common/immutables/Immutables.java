package oracle.dbtools.common.immutables;

import java.util.Collections;
import java.util.Map;

/**
 * Factories of immutable collections.
 */
public final class Immutables {

  private static final MapBuilders MAPS = new MapBuilders();

  private Immutables() {
  }

  public static MapBuilders maps() {
    return MAPS;
  }

  public static final class MapBuilders {

    private MapBuilders() {
    }

    /** Raw, so that the caller's assignment gives the type arguments. */
    @SuppressWarnings("rawtypes")
    public ImmutableMap.Builder builder() {
      return new ImmutableMap.Builder<>(Collections.emptyMap());
    }

    /** A builder holding a copy of the entries of {@code existing}. */
    public <K, V> ImmutableMap.Builder<K, V> builder(final Map<K, V> existing) {
      return new ImmutableMap.Builder<>(existing);
    }
  }
}
