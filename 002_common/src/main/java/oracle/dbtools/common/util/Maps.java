package oracle.dbtools.common.util;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.servlet.ServletContext;

import oracle.dbtools.common.UnrecoverableException;
import oracle.dbtools.common.builder.BuilderBase;
import oracle.dbtools.common.builder.Version;

/**
 * Static helpers only; the private constructor prevents instances.
 */
public final class Maps {

  private Maps() {
    super();
  }

  /**
   * Wraps a map as a lookup. Only access by key is exposed. The map may be modified after a lookup is
   * generated; the modification will then be reflected in the lookup.
   * 
   * @param map map to wrap
   * @return lookup
   */
  public static <K, V> Lookup<V> asLookup(Map<K, V> map) {
    return new MapLookup<>(map);
  }

  /**
   * A null argument yields an empty map. Names come from propertyNames(), so keys that exist only
   * in the defaults are included. The result is unmodifiable and keeps enumeration order.
   */
  public static Map<String, String> asMap(Properties properties) {

    Builder<String, String> map = builder();
    if (properties != null) {
      Enumeration<?> names = properties.propertyNames();
      while (names.hasMoreElements()) {
        Object name = names.nextElement();

        String key = name.toString();
        String value = properties.getProperty(key);
        map.add(key, value);
      }
    }
    return map.build();
  }

  /**
   * A null context yields an empty map. Otherwise this returns an unmodifiable map of the init
   * parameters in enumeration order.
   */
  public static Map<String, String> asMap(ServletContext ctx) {

    Builder<String, String> map = builder();
    if (ctx != null) {
      Enumeration<?> names = ctx.getInitParameterNames();
      while (names.hasMoreElements()) {
        Object name = names.nextElement();

        String key = name.toString();
        String value = ctx.getInitParameter(key);
        map.add(key, value);
      }
    }
    return map.build();
  }

  /**
   * Introspection stops at this class, so inherited Object accessors such as getClass are never
   * reported as properties.
   */
  private static final Class<Object> STOP_TYPE = Object.class;

  /**
   * Returns an unmodifiable {@linkplain Map} of all the bean properties.  Only properties with read
   * methods that are <em>not defined on {@linkplain Object}</em> are included.
   * 
   * @param bean bean
   * @return map
   */
  public static Map<String, Object> beanAsMap(Object bean) {

    // Insertion order keeps the entries in the order the introspector lists the property
    // descriptors.
    Builder<String, Object> properties = Maps.<String, Object> builder().kind(Kind.INSERTION_ORDER);

    // ignore primitive types
    if (PrimitiveTypes.isPrimitive(bean) == false) {
      try {

        for (PropertyDescriptor prop : Introspector.getBeanInfo(bean.getClass(), STOP_TYPE).getPropertyDescriptors()) {
          String name = prop.getName();
          Method method = prop.getReadMethod();
          //ignore {@linkplain Object} methods
          if (method != null && false == STOP_TYPE.equals(method.getDeclaringClass())) {
            Object value = method.invoke(bean);
            properties.add(name, value);
          }
        }
      }
      catch (Throwable e) {
        // Any introspection or getter failure, including exceptions thrown by the getter itself,
        // ends the call.
        throw UnrecoverableException.unrecoverable(e);
      }
    }

    return properties.build();
  }

  /**
   * Create a {@linkplain Map} builder.
   * 
   * <p><em>e.g.</em>:
   * 
   * <pre>
   * Map<String, Object> m1 = 
   *     Maps.builder()
   *             .add("name", "Joe")
   *             .add("age",  49)
   *             .add("type", "people")
   *             .build();
   * </pre>
   * </p> 
   * 
   * @return map builder
   */
  public static <K, V> Builder<K, V> builder() {
    // Starting from the immutable empty map is fine because the builder keeps its entries in its
    // own LinkedHashMap copy.
    return builder(Maps.<K, V> empty());
  }

  /**
   * Create a {@linkplain Map} builder.
   * 
   * <p><em>e.g.</em>:
   * 
   * <pre>
   * Map<String, Object> m1 = 
   *     Maps.builder(new HashMap<String, Object>())
   *           .add("name", "Joe")
   *           .add("age",  49)
   *           .add("type", "people")
   *           .build();
   * </pre>
   * </p> 
   * 
   * @return map builder
   */
  public static <K, V> Builder<K, V> builder(Map<K, V> existing) {
    // A null map is treated as empty. The given map is copied into builder state and never
    // written.
    return new Builder<K, V>(existing == null ? empty() : existing);
  }

  /**
   * Are all keys within {@code subset} within the {@code items} and
   * are all values within {@code subset} also within {@code items}.
   * 
   * @param items a super set
   * @param subset subset
   * @return {@code true} iff {@code subset} is a subset
   */
  public static final <K, V> boolean contains(Map<K, V> items, Map<K, V> subset) {

    for (K k : subset.keySet()) {
      V expected = items.get(k);
      V actual = subset.get(k);

      if ((expected == null) || (expected.equals(actual) == false)) {
        return false;
      }
    }
    return true;
  }

  public static <K, V> Map<K, V> empty() {
    return Collections.<K, V> emptyMap();
  }

  /**
   * Pairs follow the map's iteration order. For example, {a=1, b=2} with "=" and ", " gives "a=1,
   * b=2". An empty map gives "".
   */
  public static String join(Map<?, ?> items, String delimiter, String separator) {
    StringBuilder b = new StringBuilder();
    @SuppressWarnings("rawtypes")
    Iterator iter = items.keySet().iterator();
    while (iter.hasNext()) {
      Object k = iter.next();
      Object v = items.get(k);
      b.append(k);
      b.append(delimiter);
      b.append(v);
      if (iter.hasNext()) {
        b.append(separator);
      }
    }
    return b.toString();
  }

  /**
   * Gets the {@linkplain Map#keySet() key set} of a map.
   * 
   * @param map map
   * @param <K> key type
   * @param <V> value type
   * @return key set
   */
  public static <K, V> Iterable<K> keys(Map<K, V> map) {
    return map.keySet();
  }

  /**
   * Creates a new map containing all of the pairs from both maps.  If a key belongs to both pairs, 
   * the value from {@code overrides} overrides any value from {@code existing}. 
   * 
   * @param existing existing map
   * @param overrides overrides
   * @return map
   */
  public static <K, V> Map<K, V> merge(Map<K, V> existing, Map<K, V> overrides) {
    // A null existing map counts as empty and null overrides are ignored. If existing is a
    // SortedMap, the result stays sorted with the same comparator.
    return Maps.<K, V> builder(existing).add(overrides).build();
  }

  /**
   * The condition sees only keys; the matching entries' values are returned.
   */
  public static final <K, V> Iterable<V> select(Map<K, V> items, final Selector<K> condition) {
    return Iterables.transform(Iterables.select(items.entrySet(), new Selector<Map.Entry<K, V>>() {

      public Boolean apply(Map.Entry<K, V> x) {
        return condition.apply(x.getKey());
      }
    }), new Transform<Map.Entry<K, V>, V>() {

      public V apply(Map.Entry<K, V> x) {
        return x.getValue();
      }
    });
  }

  public static final <K, V> V selectFirst(Map<K, V> items, final Selector<K> condition) {
    return Iterators.nextOrNull(select(items, condition).iterator());
  }

  /**
   * Arguments alternate key and value, so toMap("a", "1", "b", "2") gives {a=1, b=2}. An odd count
   * throws ArrayIndexOutOfBoundsException. A repeated key keeps its first position but takes the
   * later value.
   */
  public static Map<String, String> toMap(String... propertyPairs) {

    // not immutable so no builder...
    Map<String, String> properties = new LinkedHashMap<>();

    for (int i = 0; i < propertyPairs.length; i++) {
      String key = propertyPairs[i];
      // The pre-increment consumes the value, so each pass advances by two.
      String value = propertyPairs[++i];
      properties.put(key, value);
    }

    return properties;
  }

  public static class Builder<K, V> extends BuilderBase<Map<K, V>, Builder.MapState<K, V>> {

    /**
     * Initialize builder with existing map
     * 
     * @param existing existing map
     */
    protected Builder(Map<K, V> existing) {
      super(existing);
    }

    /**
     * Add a value to the map.
     * 
     * @param key key
     * @param value value
     * @return {@code this} (for use in chained calls)
     */
    public Builder<K, V> add(K key, V value) {
      state().map.put(key, value);
      modified();
      return this;
    }

    /**
     * Add pairs of values to the map.  Key and collision rules match {@linkplain Map#putAll(Map)}.
     * 
     * @param values values (or {@code null} ignored)
     * @return {@code this} (for use in chained calls)
     */
    public Builder<K, V> add(Map<? extends K, ? extends V> values) {
      if (values != null) {
        state().map.putAll(values);
        modified();
      }
      return this;
    }

    public Comparator<? super K> comparator() {
      return state().comparator;
    }

    /**
     * The comparator is used only when the kind is SORTED. Null means natural key order.
     */
    public Builder<K, V> comparator(Comparator<? super K> comparator) {
      state().comparator = comparator;
      modified();
      return this;
    }

    public V get(Object key) {
      return state().map.get(key);
    }

    public Kind kind() {
      return state().kind;
    }

    /**
     * Entries stay in insertion order inside the state; the kind only shapes the map produced by
     * newInstance.
     */
    public Builder<K, V> kind(Kind kind) {
      state().kind = kind;
      modified();
      return this;
    }

    public Builder<K, V> put(K key, V value) {
      return add(key, value);
    }

    public Builder<K, V> putAll(Map<? extends K, ? extends V> values) {
      return add(values);
    }

    public Builder<K, V> remove(Object key) {
      state().map.remove(key);
      modified();
      return this;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected MapState<K, V> existingState(Map<K, V> instance) {
      // Any map that is not a SortedMap, including a HashMap, continues in insertion order of its
      // iteration.
      Kind kind = Kind.INSERTION_ORDER;
      Comparator<? super K> comparator = null;

      if (instance instanceof SortedMap) {
        kind = Kind.SORTED;
        comparator = ((SortedMap<K, V>) instance).comparator();
      }
      return new MapState<>(kind, instance, comparator);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Map<K, V> newInstance(MapState<K, V> state, Version version) {
      Comparator<? super K> comparator = state.comparator;
      Kind kind = state.kind;
      // The built map is a fresh copy, so later builder edits never show through. For SORTED with
      // a null comparator, keys must be Comparable or putAll throws ClassCastException.
      Map<K, V> map = kind.newInstance(comparator);
      map.putAll(state.map);

      // Wrapping as a SortedMap lets callers still cast the result and use first, last or
      // comparator.
      if (Kind.SORTED == kind) {
        map = Collections.unmodifiableSortedMap((SortedMap<K, V>) map);
      }
      else {
        map = Collections.unmodifiableMap(map);
      }
      return map;
    }

    @Override
    protected MapState<K, V> newState(MapState<K, V> existing) {
      // Copies the entries so changes made through this state leave the earlier state untouched.
      Comparator<? super K> comparator = existing.comparator;
      Kind kind = existing.kind;
      Map<K, V> map = kind.newInstance(comparator);
      map.putAll(existing.map);
      return new MapState<>(kind, map, comparator);
    }

    private static class MapState<K, V> {

      public MapState(Kind kind, Map<K, V> map, Comparator<? super K> comparator) {
        this.kind       = kind;
        // The entries are always held in a LinkedHashMap copy, whatever the kind. Ordering is
        // applied only when a map is built.
        this.map        = new LinkedHashMap<>(map);
        this.comparator = comparator;
      }

      /**
       * Comparator
       */
      private Comparator<? super K> comparator = null;

      /**
       * Kind of map
       */
      private Kind kind = Kind.INSERTION_ORDER;

      /**
       * Map
       */
      private final Map<K, V> map;
    }
  }

  /**
   * Map supported formats
   */
  public enum Kind {

    INSERTION_ORDER, SORTED, UNORDERED;

    public <K, V> Map<K, V> newInstance() {
      return newInstance(null);
    }

    public <K, V> Map<K, V> newInstance(Comparator<? super K> comparator) {

      // initialize map
      Map<K, V> map = null;
      switch (this) {

        case UNORDERED:

          map = new HashMap<>();
          break;

        case SORTED:

          // A null comparator gives natural key ordering.
          map = new TreeMap<>(comparator);
          break;

        // default
        default:
        case INSERTION_ORDER:

          map = new LinkedHashMap<>();
          break;
      }

      // map constructed
      return map;
    }
  }

  /**
   * Read-through view: later changes to the wrapped map are visible on lookup.
   */
  private static final class MapLookup<K, V> implements Lookup<V> {

    private final Map<K, V> map;

    private MapLookup(Map<K, V> map) {
      this.map = map;
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof MapLookup && map.equals(((MapLookup<?, ?>) obj).map);
    }

    @Override
    public V get(Object key) {
      return map.get(key);
    }

    @Override
    public int hashCode() {
      return map.hashCode();
    }

    @Override
    public String toString() {
      return map.toString();
    }
  }
}
