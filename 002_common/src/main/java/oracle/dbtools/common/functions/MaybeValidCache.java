/*
 * Keeps one MaybeValid result per key in a Guava cache. Each result is loaded on first request
 * from a caller's Callable, using the cache's clock, not-present error types and retry interval.
 * NOT_PRESENT results are returned to the caller but never stored. INVALID results are stored and
 * reloaded only once MaybeValid.shouldRetry allows it. Valid results stay until reload or close
 * removes them. Removals reach an optional RemovalListener through an adaptor that turns Guava's
 * notification into a RemovalEvent.
 */
package oracle.dbtools.common.functions;

import com.google.common.base.Ticker;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalNotification;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import oracle.dbtools.common.timing.TimingClock;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.plugin.api.conf.TimeDuration;

public class MaybeValidCache<K, V> implements AutoCloseable {

  /**
   * Holds only VALID and INVALID entries, because the loader throws for NOT_PRESENT and Guava then
   * stores nothing.
   */
  private final Cache<K, MaybeValid<V>> cache;

  private final TimingClock clock;

  private final Set<Class<?>> notPresentErrorTypes;

  private final TimeDuration retryInterval;

  private MaybeValidCache(final TimingClock clock, final TimeDuration retryInterval,
      final Set<Class<?>> notPresentErrorTypes, final RemovalListener<?, ?> onRemoval) {

    this.clock = clock;
    this.retryInterval = retryInterval;
    this.notPresentErrorTypes = new LinkedHashSet<>(notPresentErrorTypes);

    // The ticker makes Guava read time from the same clock that dates each loaded MaybeValid.
    cache = CacheBuilder.newBuilder()
        .ticker(new TimingClockTicker(clock))
        .removalListener(new RemovalListenerAdaptor<K, V>(onRemoval))
        .build();
  }

  /**
   * A read-only live view: it reflects later loads and removals but rejects writes.
   */
  public Map<K, MaybeValid<V>> asMap() {
    return Collections.unmodifiableMap(cache.asMap());
  }

  public Set<K> cached() {
    // Copied so that callers can iterate while the cache changes underneath them.
    final LinkedHashSet<K> snapshot = new LinkedHashSet<>(cache.asMap().keySet());
    return snapshot;
  }

  @Override
  public void close() {
    // invalidateAll reports each entry to the removal listener; cleanUp asks Guava to run its
    // pending maintenance before close returns.
    cache.invalidateAll();
    cache.cleanUp();
  }

  public MaybeValid<V> get(final K key, final Callable<V> loader) {
    Objects.requireNonNull(key);

    try {
      // On a miss, Guava runs the loader for this key while other callers asking for the same key
      // wait for the result.
      final MaybeValid<V> value = cache.get(key, new MaybeValidCacheLoader<>(loader));
      switch (value.validity()) {
        default:
          return value;

        case NOT_PRESENT:
          // NOT_PRESENT results never enter the cache, so finding one here is reported as a state
          // error.
          throw new IllegalStateException();

        case INVALID:
          // An INVALID entry is served from the cache until shouldRetry allows a reload. The fresh
          // result is returned as loaded, so a load that keeps failing is not retried without end.
          if (value.shouldRetry()) {
            // Removing the entry first makes Guava call the loader instead of returning the stale
            // entry; the removal listener is notified of the old INVALID value.
            cache.invalidate(key);
            return cache.get(key, new MaybeValidCacheLoader<>(loader));
          }

          return value;
      }

    } catch (final ExecutionException e) {
      final Throwable cause = e.getCause();
      // A not-present load arrives here through NotPresentException. Its MaybeValid is returned
      // without being cached, so the next get for this key calls the loader again.
      if (cause instanceof NotPresentException) {
        final NotPresentException npe = (NotPresentException) cause;
        final MaybeValid<V> value = npe.value();
        return value;
      }

      if (cause instanceof RuntimeException) {
        throw (RuntimeException) cause;
      }

      throw new IllegalStateException(e);
    }
  }

  /**
   * Always drops the current entry whatever its validity, so the loader runs even for a VALID
   * value and the listener is notified of the old one.
   */
  public MaybeValid<V> reload(final K key, final Callable<V> loader) {
    Objects.requireNonNull(key);
    cache.invalidate(key);
    return get(key, loader);
  }

  public static Builder builder(final TimingClock clock) {
    return new Builder(clock);
  }

  public static class Builder {

    private TimingClock clock;

    private final Set<Class<?>> notPresentErrorTypes;

    private RemovalListener<?, ?> onRemoval;

    private TimeDuration retryInterval;

    Builder(final TimingClock clock) {
      // Required because the ticker and every loaded MaybeValid depend on it.
      Objects.requireNonNull(clock);
      notPresentErrorTypes = new LinkedHashSet<>();

      this.clock = clock;
    }

    public <K, V> MaybeValidCache<K, V> build() {
      return new MaybeValidCache<K, V>(clock, retryInterval, notPresentErrorTypes, onRemoval);
    }

    public Builder clock(final TimingClock clock) {
      this.clock = clock;
      return this;
    }

    public Builder notPresentIndicatedBy(final Class<?>... errorTypes) {

      return notPresentIndicatedBy(Iterables.iterable(errorTypes));
    }

    public Builder notPresentIndicatedBy(final Iterable<Class<?>> errorTypes) {
      Iterables.add(notPresentErrorTypes, errorTypes);
      return this;
    }

    /**
     * Optional; when unset, the adaptor ignores removals.
     */
    public Builder onRemoval(final RemovalListener<?, ?> onRemoval) {
      this.onRemoval = onRemoval;
      return this;
    }

    public Builder retryAfter(final TimeDuration retryInterval) {
      this.retryInterval = retryInterval;
      return this;
    }
  }

  public static class RemovalEvent<K, V> implements HasValidity<V> {

    private final K key;

    private final MaybeValid<V> value;

    public RemovalEvent(final K key, final MaybeValid<V> value) {
      this.key = key;
      this.value = value;
    }

    @Override
    public Throwable error() {
      return value.error();
    }

    /**
     * Wraps any failure from get, including the IllegalStateException for a not-valid value, in a
     * new IllegalStateException.
     */
    public V getUnchecked() {
      try {

        return get();
      } catch (final Exception e) {
        throw new IllegalStateException(e);
      }
    }

    @Override
    public V get() throws Exception {
      return value.get();
    }

    public K key() {
      return key;
    }

    @Override
    public String toString() {
      return "RemovalEvent [key=" + key + ", value=" + value + "]";
    }

    @Override
    public Validity validity() {
      return value.validity();
    }

    public MaybeValid<V> value() {
      return value;
    }
  }

  /**
   * A {@link Callable} that loads values using an instance of {@link MaybeValid.Loader}.
   *
   * @param <T> the type of the loaded value
   */
  private final class MaybeValidCacheLoader<T> implements Callable<MaybeValid<T>> {

    private final Callable<T> loader;

    private MaybeValidCacheLoader(final Callable<T> loader) {
      this.loader = loader;
    }

    /**
     * Loads a value from the source. If the loaded value is {@link Validity#NOT_PRESENT not present},
     * a {@link NotPresentException} carrying it is thrown.
     */
    @Override
    public MaybeValid<T> call() throws Exception {
      // As an inner class, it reads the enclosing cache's clock, error types and retry interval,
      // so every entry loads with the same settings. The Callable is passed through
      // Functions.checked to obtain the CheckedSupplier that MaybeValid calls.
      final MaybeValid<T> loaded = MaybeValid.loader(clock, Functions.checked(loader))
          .notPresentIndicatedBy(notPresentErrorTypes)
          .retryAfter(retryInterval)
          .load();

      if (Validity.NOT_PRESENT == loaded.validity()) {
        // Throwing keeps Guava from storing the result, so a missing value is looked up again on
        // the next get.
        throw new NotPresentException(loaded);
      }

      return loaded;
    }
  }

  private static final class RemovalListenerAdaptor<K, V>
      implements
      com.google.common.cache.RemovalListener<K, MaybeValid<V>> {

    private final RemovalListener<?, ?> onRemoval;

    private RemovalListenerAdaptor(final RemovalListener<?, ?> onRemoval) {
      this.onRemoval = onRemoval;
    }

    @Override
    public void onRemoval(final RemovalNotification<K, MaybeValid<V>> notification) {
      if (onRemoval != null) {
        final K key = notification.getKey();
        final MaybeValid<V> value = notification.getValue();
        final RemovalEvent<K, V> removalEvent = new RemovalEvent<K, V>(key, value);

        @SuppressWarnings("unchecked")
        final RemovalListener<K, V> typed = (RemovalListener<K, V>) onRemoval;
        typed.onRemoval(removalEvent);
      }
    }
  }

  private static final class TimingClockTicker extends Ticker {

    private final TimingClock clock;

    private TimingClockTicker(final TimingClock clock) {
      this.clock = clock;
    }

    @Override
    public long read() {
      return clock.now();
    }
  }

  public interface RemovalListener<K, V> {

    /**
     * Called through the adaptor for each entry removed from the cache, with its key and the
     * MaybeValid that was stored.
     */
    public void onRemoval(RemovalEvent<K, V> removalEvent);

  }
}
