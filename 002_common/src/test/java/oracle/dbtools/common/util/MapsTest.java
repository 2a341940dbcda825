/*
 * Tests the Maps helpers: views over Properties and other maps, the builder, merging, joining,
 * containment, key-based selection and turning beans into maps.
 */
package oracle.dbtools.common.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.SortedMap;

import org.junit.jupiter.api.Test;

import com.google.common.collect.ImmutableList;

import oracle.dbtools.common.UnrecoverableException;

class MapsTest {

  @Test
  void buildMergeJoinSelect() {
    Properties defaults = new Properties();
    defaults.setProperty("d", "0");
    Properties props = new Properties(defaults);
    props.setProperty("a", "1");
    // The view also includes keys from the defaults table and rejects writes.
    Map<String, String> fromProps = Maps.asMap(props);
    assertEquals(Map.of("a", "1", "d", "0"), fromProps);
    assertThrows(UnsupportedOperationException.class, () -> fromProps.put("x", "y"));

    Maps.Builder<String, String> b = Maps.<String, String>builder().kind(Maps.Kind.SORTED).add("b", "2").add("a", "1");
    // Build returns a snapshot, so the later add of z affects only the next build, which has three
    // entries.
    Map<String, String> first = b.build();
    b.add("z", "26");
    assertEquals("a=1, b=2", Maps.join(first, "=", ", "));
    assertEquals(3, b.build().size());

    // The result keeps the sorted kind of the first map, and for a shared key the second map's
    // value wins.
    Map<String, String> merged = Maps.merge(first, Maps.toMap("c", "3", "a", "9"));
    assertTrue(merged instanceof SortedMap);
    assertEquals("a=9, b=2, c=3", Maps.join(merged, "=", ", "));
    // Arguments alternate key and value; a repeated key keeps its first position but takes the
    // last value.
    assertEquals("x=3, y=2", Maps.join(Maps.toMap("x", "1", "y", "2", "x", "3"), "=", ", "));
    // An odd number of arguments leaves a key without a value and fails on the array index.
    assertThrows(ArrayIndexOutOfBoundsException.class, () -> Maps.toMap("a"));

    // Containment needs every given key to be present with an equal value.
    assertTrue(Maps.contains(merged, Map.of("a", "9", "c", "3")));
    assertFalse(Maps.contains(merged, Map.of("a", "1")));
    assertFalse(Maps.contains(merged, Map.of("q", "1")));

    // Select yields the values whose keys pass the test, in the map's key order.
    assertEquals(List.of("9", "3"), ImmutableList.copyOf(Maps.select(merged, k -> !k.equals("b"))));
    // selectFirst gives the value of the first matching key, here b, or null when no key matches.
    assertEquals("2", Maps.selectFirst(merged, k -> k.compareTo("a") > 0));
    assertNull(Maps.selectFirst(merged, k -> false));

    Map<String, String> live = new HashMap<>();
    // The lookup reads through to the map, so an entry added afterwards is visible.
    Lookup<String> lookup = Maps.asLookup(live);
    live.put("k", "v");
    assertEquals("v", lookup.get("k"));
  }

  public static class Bean {
    public String getName() {
      return "n";
    }

    public boolean isOn() {
      return true;
    }

    public void setWriteOnly(String s) {
    }
  }

  public static class Failing {
    public String getBroken() {
      throw new IllegalStateException("broken");
    }
  }

  @Test
  void beanAsMap() {
    // Plain getters and boolean is-getters become entries named from the method, such as on from
    // isOn; the write-only property is left out.
    assertEquals(Map.of("name", "n", "on", true), Maps.beanAsMap(new Bean()));
    assertTrue(Maps.beanAsMap("text").isEmpty());
    UnrecoverableException e = assertThrows(UnrecoverableException.class, () -> Maps.beanAsMap(new Failing()));
    // A getter's exception reaches the caller wrapped twice, as the cause of the cause.
    assertEquals("broken", e.getCause().getCause().getMessage());
  }
}
