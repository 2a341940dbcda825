/*
 * Tests MaybeValid loading, retry timing, not-present handling and transforms, and the
 * MaybeValidCache built on it, against a clock the test moves by hand. JUnit creates a new
 * instance for each test, so the load counter starts at zero in each one.
 */
package oracle.dbtools.common.functions;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import oracle.dbtools.common.timing.TimingClock;
import oracle.dbtools.plugin.api.conf.TimeDuration;

class MaybeValidTest {

  private long now;

  /**
   * The clock reads the field, so assigning now moves time for everything built with this clock.
   */
  private final TimingClock clock = () -> now;

  private final TimeDuration second = new TimeDuration(1, TimeUnit.SECONDS);

  private final AtomicInteger loads = new AtomicInteger();

  /**
   * Counts each load attempt, then fails, so tests can tell a real reload from a cached result.
   */
  private final Callable<String> failing = () -> {
    loads.incrementAndGet();
    throw new IOException("x");
  };

  @Test
  void loadRetryTransform() {
    MaybeValid<String> bad = MaybeValid.loader(clock, failing::call).retryAfter(second).load();
    assertEquals(Validity.INVALID, bad.validity());
    assertEquals("x", bad.errorAs(IOException.class).getMessage());
    assertThrows(IllegalStateException.class, bad::get);
    // This is one nanosecond short of the one-second retry interval, so retry still hands back the
    // same instance.
    now = 999_999_999;
    assertSame(bad, bad.retry());
    // At exactly one second retry loads again, giving a new instance and a second count.
    now = 1_000_000_000;
    assertNotSame(bad, bad.retry());
    assertEquals(2, loads.get());

    // A loader that returns null yields NOT_PRESENT with a NoSuchElementException as its error,
    // and it still asks to be retried.
    MaybeValid<String> absent = MaybeValid.<String>loader(clock, () -> null).retryAfter(second).load();
    assertEquals(Validity.NOT_PRESENT, absent.validity());
    assertTrue(absent.error() instanceof NoSuchElementException);
    assertTrue(absent.shouldRetry());
    MaybeValid.Loader<String> missing = MaybeValid.<String>loader(clock, () -> {
      throw new FileNotFoundException();
    });
    // The named exception type turns the failure into NOT_PRESENT rather than INVALID.
    assertEquals(Validity.NOT_PRESENT, missing.notPresentIndicatedBy(FileNotFoundException.class).load().validity());
    // As this test expects, naming Exception, a supertype of the thrown IOException, leaves the
    // result INVALID.
    assertEquals(Validity.INVALID, MaybeValid.loader(clock, failing::call).notPresentIndicatedBy(Exception.class).load().validity());

    MaybeValid<Integer> length = MaybeValid.loader(clock, () -> "abc").load().transform(String::length);
    assertTrue(length.isValid());
    assertEquals(3, length.get());
    // Reloading a transformed value loads the source again and applies the same function, giving 3
    // again.
    assertEquals(3, length.reload().get());
    assertThrows(IllegalStateException.class, length::error);
  }

  @Test
  void cache() {
    List<String> removed = new ArrayList<>();
    MaybeValidCache<String, String> cache = MaybeValidCache.builder(clock).retryAfter(second)
        .onRemoval(e -> removed.add(e.key() + ":" + e.validity())).build();
    // The failed entry stays cached, so the next get inside the interval makes no new load
    // attempt.
    assertEquals(Validity.INVALID, cache.get("a", failing).validity());
    cache.get("a", failing);
    assertEquals(1, loads.get());
    // After the interval a get reloads the entry, and the listener receives the replaced entry as
    // a:INVALID.
    now = 1_000_000_000;
    cache.get("a", failing);
    assertEquals(2, loads.get());
    assertEquals(List.of("a:INVALID"), removed);

    assertEquals(Validity.NOT_PRESENT, cache.get("b", () -> null).validity());
    assertEquals("v", cache.get("c", () -> "v").get());
    // A cached valid value wins over a new loader, while reload at 823 replaces it and reports
    // c:VALID as removed.
    assertEquals("v", cache.get("c", () -> "w").get());
    assertEquals("w", cache.reload("c", () -> "w").get());
    // Key b is absent from cached because its load gave NOT_PRESENT.
    assertEquals(Set.of("a", "c"), cache.cached());
    assertEquals("w", cache.asMap().get("c").get());
    assertEquals(List.of("a:INVALID", "c:VALID"), removed);
    // Close empties the cache and reports the two remaining entries in any order, so the test
    // compares them as a set.
    cache.close();
    assertTrue(cache.cached().isEmpty());
    assertEquals(Set.of("a:INVALID", "c:VALID"), Set.copyOf(removed.subList(2, 4)));

    // Without an interval a failing load is retried once on each get, and the get ends.
    MaybeValidCache<String, String> noInterval = MaybeValidCache.<String, String>builder(clock).build();
    noInterval.get("a", failing);
    int before = loads.get();
    assertEquals(Validity.INVALID, noInterval.get("a", failing).validity());
    assertEquals(before + 1, loads.get());
  }
}
