/*
 * Properties whose key, name and entry views come out in key order. Each view is built from a
 * fresh sorted copy of the stored entries, so it is a read-only snapshot that later puts do not
 * change.
 */
package oracle.dbtools.common.util;

import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Properties whose keys, names and entries come out sorted by key (read-only snapshots).
 */
public class SortedProperties extends Properties {

  private static final long serialVersionUID = 1L;

  public SortedProperties() {
    super();
  }

  @Override
  public synchronized Enumeration<Object> keys() {
    return Collections.enumeration(sorted().keySet());
  }

  @Override
  public Enumeration<?> propertyNames() {
    // Unlike Properties.propertyNames, this lists only keys set directly, not those of a defaults
    // table.
    return keys();
  }

  @Override
  public Set<Object> keySet() {
    return Collections.unmodifiableSet(sorted().keySet());
  }

  @Override
  public Set<Map.Entry<Object, Object>> entrySet() {
    return Collections.unmodifiableSet(sorted().entrySet());
  }

  private SortedMap<Object, Object> sorted() {
    // Keys compare by their text, so non-String keys sort as strings, and two keys with the same
    // text merge into one entry.
    SortedMap<Object, Object> map = new TreeMap<>(Comparator.comparing(String::valueOf));
    // Calls super.entrySet to avoid recursing into the overridden, sorting entrySet.
    for (Map.Entry<Object, Object> entry : super.entrySet()) {
      map.put(entry.getKey(), entry.getValue());
    }
    return map;
  }
}
