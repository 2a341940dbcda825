/*
 * Readings are meaningful only as differences between two calls in the same JVM, not as wall-clock
 * time.
 */
package oracle.dbtools.common.timing;

/**
 * {@link System#nanoTime()}.
 */
public class SystemTimingClock implements TimingClock {

  @Override
  public long now() {
    return System.nanoTime();
  }
}
