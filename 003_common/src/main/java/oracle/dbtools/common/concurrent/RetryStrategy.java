package oracle.dbtools.common.concurrent;

import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Runs a step, retrying a failed step up to retryCount times. The wait before each retry starts at
 * the back-off interval and doubles each time, never more than the maximum interval.
 */
public class RetryStrategy {

  /** A step that may fail with E. */
  public interface Step<E extends Exception> {
    void run() throws E;
  }

  private RetryStrategy(final Builder b) {
    this.log = b.log;
    this.backOffMillis = b.backOffInterval.toMillis();
    this.maximumMillis = b.maximumInterval.toMillis();
    this.retryCount = b.retryCount;
  }

  /**
   * Runs the step; once the retries are spent, or the wait is interrupted, the last failure is
   * thrown.
   */
  @SuppressWarnings("unchecked")
  public <E extends Exception> void run(final Step<E> step) throws E {
    long wait = backOffMillis;
    for (int retry = 1;; ++retry) {
      try {
        step.run();
        return;
      } catch (final Exception e) {
        if (retry > retryCount) {
          throw (E) e;
        }
        wait = Math.min(wait, maximumMillis);
        log.warning("Retry " + retry + " of " + retryCount + " in " + wait + " ms after: " + e);
        try {
          Thread.sleep(wait);
        } catch (final InterruptedException ie) {
          Thread.currentThread().interrupt();
          throw (E) e;
        }
        wait *= 2;
      }
    }
  }

  public static class Builder {
    public Builder log(final Log log) {
      this.log = log;
      return this;
    }

    public Builder backOffInterval(final TimeDuration backOffInterval) {
      this.backOffInterval = backOffInterval;
      return this;
    }

    public Builder maximumInterval(final TimeDuration maximumInterval) {
      this.maximumInterval = maximumInterval;
      return this;
    }

    public Builder retryCount(final int retryCount) {
      this.retryCount = retryCount;
      return this;
    }

    public RetryStrategy build() {
      return new RetryStrategy(this);
    }

    private Log log;
    private TimeDuration backOffInterval;
    private TimeDuration maximumInterval;
    private int retryCount;
  }

  private final Log log;
  private final long backOffMillis;
  private final long maximumMillis;
  private final int retryCount;
}
