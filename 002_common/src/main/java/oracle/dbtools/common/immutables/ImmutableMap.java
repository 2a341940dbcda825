/*
 * Map that wraps an unmodifiable view over its own copy of the entries and records whether
 * iteration is in insertion or sorted order. The Builder starts from a LinkedHashMap copy of an
 * existing map. build copies the entries again, into a TreeMap for SORTED or a LinkedHashMap
 * otherwise, so the builder can keep changing without touching maps already built.
 */
package oracle.dbtools.common.immutables;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import oracle.dbtools.common.util.Ordering;

/**
 * An unmodifiable map that knows its iteration order.
 */
public final class ImmutableMap<K, V> extends AbstractMap<K, V> {

  private final Map<K, V> map;

  private final Ordering ordering;

  private ImmutableMap(final Map<K, V> map, final Ordering ordering) {
    // Through this view, entrySet removals and setValue calls throw UnsupportedOperationException.
    this.map = Collections.unmodifiableMap(map);
    this.ordering = ordering;
  }

  @Override
  public boolean containsKey(final Object key) {
    return map.containsKey(key);
  }

  @Override
  public Set<Map.Entry<K, V>> entrySet() {
    return map.entrySet();
  }

  @Override
  public V get(final Object key) {
    return map.get(key);
  }

  public Ordering ordering() {
    return ordering;
  }

  public static final class Builder<K, V> {

    private final Map<K, V> entries;

    private Ordering ordering = Ordering.INSERTION;

    Builder(final Map<K, V> existing) {
      entries = new LinkedHashMap<>(existing);
    }

    public Builder<K, V> add(final K key, final V value) {
      entries.put(key, value);
      return this;
    }

    public ImmutableMap<K, V> build() {
      // SORTED uses the keys' natural order, so keys must be Comparable and non-null. Adding b and
      // then a iterates as a, b when sorted and as b, a by insertion.
      return new ImmutableMap<>(Ordering.SORTED == ordering ? new TreeMap<>(entries)
          : new LinkedHashMap<>(entries), ordering);
    }

    /**
     * The ordering defaults to INSERTION and may be changed at any time before build.
     */
    public Builder<K, V> ordering(final Ordering ordering) {
      this.ordering = ordering;
      return this;
    }
  }
}
