/*
 * Supplies equality, hashing, default lookup, password decoding and text rendering for any
 * configuration, using only get(name) and propertyNames() from subclasses. Both equality and
 * hashing work on name-value entries built by pairing each property name with its value, so the
 * two stay consistent.
 */
package oracle.dbtools.conf;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.Map.Entry;

import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Passwords;
import oracle.dbtools.common.util.Transform;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * Base {@link Configuration} implementation.
 *
 */
public abstract class ConfigurationBase implements Configuration {

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // Any Configuration may be equal, not only subclasses of this one; only names and values are
    // compared.
    if (!(obj instanceof Configuration)) {
      return false;
    }

    Configuration other = (Configuration)obj;

    Iterable<Entry<String, String>> selfProperties = entries(this);
    Iterable<Entry<String, String>> otherProperties = entries(other);
    return Iterables.equals(selfProperties, otherProperties);
  }

  @Override
  public final String get(String name, String defaultValue) {
    // A property that is absent and one stored as null both yield defaultValue.
    String value = get(name);
    if (value == null) {
      return defaultValue;
    }
    return value;
  }

  @Override
  public String getPassword(String name) {
    String value = get(name);
    if (value != null) {
      // The text after "@" is decoded by Passwords.comingIn, so "@xyz" passes "xyz".
      if (value.startsWith("@")) {
        value = value.substring(1);
        value = Passwords.comingIn(value);
      }
      // Checked after the "@" step, so a decoded value beginning with "!" is also stripped; the
      // rest is returned as given and a warning is logged.
      if (value.startsWith("!")) {
        FallbackLog.log().warning("Password marked for obfuscation: " + name
            + ", is not obfuscated, perhaps disk is read-only");
        value = value.substring(1);
      }
    }
    return value;
  }

  @Override
  public int hashCode() {
    // Built from the same entries as equals, so equal configurations get the same hash.
    Iterable<Entry<String, String>> selfProperties = entries(this);
    int result = Iterables.hashCode(selfProperties);
    return result;
  }

  @Override
  public final String toString() {
    StringBuilder b = new StringBuilder();

    b.append("{");
    // For names a and b with values 1 and null this gives "{a=1, b=null}"; password values are
    // printed as stored.
    Iterator<String> iter = propertyNames().iterator();
    while (iter.hasNext()) {
      String name = iter.next();
      String value = get(name);

      b.append(name);
      b.append("=");
      b.append(value);

      // The separator goes only between entries, so an empty configuration prints "{}".
      if (iter.hasNext()) {
        b.append(", ");
      }
    }

    b.append("}");
    return b.toString();
  }

  /**
   * Returns an iterable with all properties names and their values.
   *
   * @param conf
   *          The {@link Configuration configuration} the transform will use
   * @return an iterable of all the property pairs
   */
  private Iterable<Entry<String, String>> entries(Configuration conf) {
    return Iterables.transform(conf.propertyNames(), new ConfigurationEntryTransform(conf));
  }


  /**
   * Turns a property name into a name-value entry, reading the value from the wrapped
   * configuration.
   */
  private static final class ConfigurationEntryTransform implements Transform<String, Entry<String, String>> {

    private final Configuration other;

    private ConfigurationEntryTransform(Configuration other) {
      this.other = other;
    }

    @Override
    public Entry<String, String> apply(String propertyName) {
      String propertyValue = other.get(propertyName);
      return new AbstractMap.SimpleEntry<String, String>(propertyName, propertyValue);
    }

  }
  
}
