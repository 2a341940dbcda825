package oracle.dbtools.conf;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.ConfigFiles;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.Ordering;
import oracle.dbtools.common.util.SortedProperties;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * {@link Configuration Configuration} implementation which uses a map to store 
 * the configuration properties.
 *
 */
public class ConfigurationMap extends ConfigurationBase {
  
  /*====================================================================*/
  /* Fields                                                             */
  /*====================================================================*/
  private final Map<String, String> properties;

  /*====================================================================*/
  /* Constructors                                                       */
  /*====================================================================*/
  public ConfigurationMap(Map<String, String> properties) {
    // Properties are held as a sorted immutable map, so propertyNames always iterates in key
    // order.
    this.properties = immutable(properties);
  }

  public ConfigurationMap(Properties properties) {
    this(fromProperties(properties));
  }

  /*====================================================================*/
  /* API Methods                                                        */
  /*====================================================================*/
  
  @Override
  public String get(String name) {
    return properties.get(name);
  }
  
  @Override
  public Iterable<String> propertyNames() {
    return properties.keySet();
  }
  
  /**
   * Constructs a new configuration map from the given name-value pairs.
   * For example:
   * 
   * <pre>
   * ConfigurationMap conf = ConfigurationMap.
   *   from("property-one", "one",
   *        "property-two", "two");
   * </pre>
   * 
   * @param propertyPairs name value pairs
   * @return a new configuration
   */
  public static ConfigurationMap from(String... propertyPairs) {
    // Arguments are read as alternating name and value.
    Map<String, String> pairs = Maps.toMap(propertyPairs);
    return new ConfigurationMap(pairs);
  }
  
  /**
   * Creates a configuration by reading its properties from the given file.
   * 
   * @param path The path to the file containing the configuration properties
   * @return The configuration containing the properties read from the given file
   * @throws IOException If an error occurs reading the file
   */
  public static ConfigurationMap read(Path path) throws IOException {
    SortedProperties props = new SortedProperties();
    ConfigFiles.load(props, path);
    return new ConfigurationMap(props);
  }
  
  /**
   * Returns a builder which can be used to construct a new instance of 
   * {@link ConfigurationMap}, starting from the properties of this configuration.
   * The configuration's property values can be set, overridden or removed.
   */
  public Builder modify() {
    // The builder copies the properties into its own TreeMap, so edits to it leave this
    // configuration unchanged.
    return new Builder().add(properties);
  }
  
  private static ImmutableMap<String, String> fromProperties(Properties properties) {
    ImmutableMap.Builder<String,String> b = Immutables.maps().builder()
        .ordering(Ordering.SORTED);
    
    // Keys and values go through toString, so non-String entries placed in the Properties are
    // accepted.
    for (Map.Entry<Object, Object> entry : properties.entrySet()) {
      String name = entry.getKey().toString();
      Object value = entry.getValue();
      if (value != null) {
        b.add(name, value.toString());
      }
    }
    
    return b.build();
  }
  
  private static ImmutableMap<String, String> immutable(Map<String, String> properties) {
    if (properties instanceof ImmutableMap<?,?>) {
      ImmutableMap<?,?> immutables = (ImmutableMap<?,?>)properties;
      // Only an ImmutableMap already in SORTED order is reused as is. Any other map, including an
      // unsorted ImmutableMap, is copied so the ordering is always sorted.
      if (Ordering.SORTED == immutables.ordering()) {
        return (ImmutableMap<String, String>)properties;
      }
    }
    
    return Immutables.maps().builder(properties)
        .ordering(Ordering.SORTED)
        .build();
  }
  
  /**
   * The builder class for creating {@link ConfigurationMap Configuration Maps}.
   */
  public final static class Builder {
    
    /**
     * A TreeMap keeps names sorted; a null name throws NullPointerException on put, while null
     * values are stored.
     */
    private final Map<String, String> properties = new TreeMap<String, String>();
    
    /**
     * Creates a new {@link ConfigurationMap} using the properties associated 
     * with this builder.  Modifications to this builder after the configuration
     * has been constructed will not be reflected in the returned configuration.
     */
    public ConfigurationMap build() {
      // The constructor copies this TreeMap, which is why later changes to the builder do not
      // reach the built configuration.
      return new ConfigurationMap(properties);
    }
    
    /**
     * Adds a property with the given name and value to this builder.  
     * If the property exists in the builder, it's value is overwritten.  The 
     * value may be null.
     * 
     * @param name The name of the property to add
     * @param value The value of the property to add
     * @return this builder
     */
    public Builder add(String name, String value) {
      properties.put(name, value);
      return this;
    }
    
    /**
     * Adds all the given properties to the map of properties to use in 
     * construction of the new configuration.
     * 
     * @param existing The configuration to add from
     * @return this builder
     */
    public Builder add(Configuration existing) {
      for (String name : existing.propertyNames()) {
        String value = existing.get(name);
        add(name,  value);
      }
      return this;
    }
    
    /**
     * Adds all the given properties to the map of properties to use in 
     * construction of the new configuration.
     * 
     * @param existing The properties to add
     * @return this builder
     */
    public Builder add(Map<String, String> existing) {
      for (Map.Entry<String, String> entry : existing.entrySet()) {
        String name = entry.getKey();
        String value = entry.getValue();
        add(name,  value);
      }
      return this;
    }
    
    /**
     * Clears all entries from the builder
     * 
     * @return this builder
     */
    public Builder clear() {
      properties.clear();
      return this;
    }
    
    /**
     * Removes the value associated with the given name
     * 
     * @param name The name to remove
     * @return this builder
     */
    public Builder remove(String name) {
      properties.remove(name);
      return this;
    }
  }
  
}
