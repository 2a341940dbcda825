/*
 * Wraps one call to a CheckedSupplier in an immutable snapshot that records when the call ran,
 * what it returned, and whether it counted as valid, not present or invalid. Instances come from
 * Loader.load, which runs the supplier at once through the private constructor. reload, retry and
 * transform never change an instance; they build new ones that share its clock, supplier,
 * not-present error types and retry interval. shouldRetry decides from the snapshot's age and
 * validity whether calling the supplier again is due, and retry acts on that decision.
 */
package oracle.dbtools.common.functions;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.Function;

import oracle.dbtools.common.timing.SystemTimingClock;
import oracle.dbtools.common.timing.TimingClock;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.plugin.api.conf.TimeDuration;

/**
 * Represents a value that may-or-may-not be present (or valid) as it would be fetched from a
 * {@link CheckedSupplier}, but recognizing that the act of retrieving the value may cause an error to be
 * thrown.
 * <p>
 * A {@code null} value, or an error of one of the types enumerated when using a {@link Loader}, is
 * treated as {@linkplain Validity#NOT_PRESENT not-present}. All other errors thrown by the
 * {@linkplain CheckedSupplier} are captured and treated as {@linkplain Validity#INVALID invalid}.
 *
 * @param <T> the type of the value
 */
public final class MaybeValid<T> implements HasValidity<T> {

  /**
   * Supplies the timestamp stored in each snapshot, and the current time that shouldRetry compares
   * against it.
   */
  private final TimingClock clock;

  /**
   * Exact exception classes that mark a value as not present instead of invalid. It is copied in
   * the constructor, so later changes to the Loader that built this instance do not reach it.
   */
  private final Set<Class<?>> notPresentErrorTypes;

  /**
   * May be null, in which case any not-valid snapshot is eligible for retry at once.
   */
  private final TimeDuration retryInterval;

  /** this instances state is immutable. */
  private final ValidityState<T> state;

  /**
   * Kept so that reload and modify can call the same source again; transform wraps it.
   */
  private final CheckedSupplier<T> supplier;

  private MaybeValid(final TimingClock clock, final CheckedSupplier<T> supplier,
      final TimeDuration retryInterval, final Collection<Class<?>> notPresentErrorTypes) {

    // The load runs here, before any field is set, so this constructor calls the supplier exactly
    // once.
    this(clock, supplier, retryInterval, notPresentErrorTypes,
        load(clock, supplier, notPresentErrorTypes));
  }

  private MaybeValid(final TimingClock clock, final CheckedSupplier<T> supplier,
      final TimeDuration retryInterval, final Collection<Class<?>> notPresentErrorTypes,
      final ValidityState<T> state) {

    this.clock = clock;
    this.supplier = supplier;
    this.retryInterval = retryInterval;
    this.notPresentErrorTypes = new LinkedHashSet<>(notPresentErrorTypes);

    this.state = state;
  }

  /**
   * 
   * @return the error raised when loading the underlying value
   */
  @Override
  public final Throwable error() {
    // A NOT_PRESENT instance built from a null result reports a NoSuchElementException here rather
    // than null.
    if (Validity.VALID == validity()) {
      throw new IllegalStateException(validity().toString());
    }

    return state.error;
  }

  @Override
  public final T get() {
    if (state.validity.isNotValid()) {
      throw new IllegalStateException(state.validity.toString());
    }

    return state.value;
  }

  /**
   * Returns a fresh Loader seeded with this instance's settings, so a caller can change one
   * setting, such as the clock, and load a new instance without touching this one.
   */
  public final MaybeValid.Loader<T> modify() {

    return new Loader<>(clock, supplier)
        .notPresentIndicatedBy(notPresentErrorTypes)
        .retryAfter(retryInterval);
  }

  public final MaybeValid<T> reload() {
    return modify().load();
  }

  public final MaybeValid<T> retry() {
    if (shouldRetry()) {
      return reload();
    }

    return this;
  }

  public final boolean shouldRetry() {
    // A valid value is never retried. For a not-valid value, having no interval or being
    // NOT_PRESENT allows a retry immediately. An INVALID state must wait until retryInterval
    // reports it has been exceeded between created and the clock's current time.
    return state.validity.isNotValid() && (
        retryInterval == null || Validity.NOT_PRESENT == state.validity
            || retryInterval.exceeded(state.created, clock.now()));
  }

  public <R> MaybeValid<R> transform(final Function<T, R> transform) {
    final CheckedSupplier<T> originalSupplier = supplier;
    // Reloads of the result run the original supplier and then the function, so each reload
    // derives its value from fresh data.
    final CheckedSupplier<R> transformingSupplier = new CheckedSupplier<R>() {
      @Override
      public R get() throws Exception {
        final T existing = originalSupplier.get();
        final R value = transform.apply(existing);
        return value;
      }
    };

    final ValidityState<T> existing = state;
    // The current state is mapped now rather than reloaded: a valid value passes through the
    // function, and any exception the function throws reaches the caller. A not-valid state keeps
    // its error and validity but has no value. created is carried over, so retry timing continues
    // from the original load.
    final ValidityState<R> state = existing.validity.isValid()
        ? new ValidityState<R>(existing.created, null, existing.validity,
        transform.apply(existing.value))
        : new ValidityState<R>(existing.created, existing.error, existing.validity, null);

    return new MaybeValid<R>(clock, transformingSupplier, retryInterval, notPresentErrorTypes,
        state);
  }

  @Override
  public final Validity validity() {
    return state.validity;
  }

  private static boolean isNotPresentError(final Collection<Class<?>> notPresentErrorTypes, final Throwable t) {

    final Class<?> errorType = t.getClass();
    return notPresentErrorTypes.contains(errorType);
  }

  private static <X> ValidityState<X> load(final TimingClock clock, final CheckedSupplier<X> supplier,
      final Collection<Class<?>> notPresentErrorTypes) {

    // Time is taken before the supplier runs, so a slow load is dated from its start.
    final long now = clock.now();

    Validity validity = Validity.VALID;
    X value = null;
    Throwable error = null;
    try {
      final X supplied = supplier.get();
      if (supplied == null) {
        validity = Validity.NOT_PRESENT;
        value = null;
        // A null result gets a NoSuchElementException so that error() has something to report for
        // NOT_PRESENT.
        error = new NoSuchElementException();
      } else {
        validity = Validity.VALID;
        value = supplied;
        error = null;
      }

    } catch (final Throwable t) {
      value = null;
      error = t;

      // Matching is on the exact class, so a subclass of a listed type counts as INVALID.
      final boolean notPresent = isNotPresentError(notPresentErrorTypes, t);
      if (notPresent) {
        validity = Validity.NOT_PRESENT;
      } else {
        validity = Validity.INVALID;
      }
    }

    return new ValidityState<>(now, error, validity, value);
  }

  public static <T> MaybeValid.Loader<T> loader(final CheckedSupplier<T> supplier) {
    return loader(DEFAULT_CLOCK, supplier);
  }

  public static <T> MaybeValid.Loader<T> loader(final TimingClock clock, final CheckedSupplier<T> supplier) {
    return new Loader<>(clock, supplier);
  }

  /**
   * Used by every Loader created without an explicit clock.
   */
  private static final TimingClock DEFAULT_CLOCK = new SystemTimingClock();

  /**
   * Mutable builder whose settings may be given in any order; each call to load produces a new
   * instance and runs the supplier again.
   */
  public static class Loader<T> {

    private TimingClock clock;

    private final Set<Class<?>> notPresentErrorTypes;

    private TimeDuration retryInterval;

    private CheckedSupplier<T> supplier;

    Loader(final TimingClock clock, final CheckedSupplier<T> supplier) {
      this.clock = clock;
      this.supplier = supplier;

      notPresentErrorTypes = new LinkedHashSet<>();
    }

    public MaybeValid.Loader<T> clock(final TimingClock clock) {
      this.clock = clock;
      return this;
    }

    public MaybeValid<T> load() {
      return new MaybeValid<T>(clock, supplier, retryInterval, notPresentErrorTypes);
    }

    public MaybeValid.Loader<T> notPresentIndicatedBy(final Class<?>... errorTypes) {

      return notPresentIndicatedBy(Iterables.iterable(errorTypes));
    }

    /**
     * Adds to the types already collected rather than replacing them.
     */
    public MaybeValid.Loader<T> notPresentIndicatedBy(final Iterable<Class<?>> errorTypes) {
      Iterables.add(notPresentErrorTypes, errorTypes);
      return this;
    }

    public MaybeValid.Loader<T> retryAfter(final TimeDuration retryInterval) {
      this.retryInterval = retryInterval;
      return this;
    }

    public MaybeValid.Loader<T> supplier(final CheckedSupplier<T> supplier) {
      this.supplier = supplier;
      return this;
    }
  }

  @SuppressWarnings("javadoc")
  private static class ValidityState<S> {
    /**
     * Expressed in the clock's own units, as returned by TimingClock.now.
     */
    final long created;
    final Throwable error;
    final Validity validity;
    final S value;

    ValidityState(final long created, final Throwable error, final Validity validity, final S value) {
      super();
      this.created = created;
      this.error = error;
      this.validity = validity;
      this.value = value;
    }
  }
}
