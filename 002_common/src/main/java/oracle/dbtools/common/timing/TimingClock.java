package oracle.dbtools.common.timing;

/**
 * A source of time readings in nanoseconds, for measuring intervals.
 */
public interface TimingClock {

  long now();
}
