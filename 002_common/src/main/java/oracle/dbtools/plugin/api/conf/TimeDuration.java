package oracle.dbtools.plugin.api.conf;

import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An amount of time.
 */
public final class TimeDuration {

  private static final Pattern FORMAT = Pattern.compile("(\\d+)\\s*(ms|s|m|h)?");

  private final long amount;

  private final TimeUnit unit;

  public TimeDuration(final long amount, final TimeUnit unit) {
    this.amount = amount;
    this.unit = Objects.requireNonNull(unit);
  }

  /**
   * @param start a TimingClock reading (nanoseconds)
   * @param now a later TimingClock reading
   * @return true once this duration has elapsed between the two readings
   */
  public boolean exceeded(final long start, final long now) {
    return now - start >= unit.toNanos(amount);
  }

  public long toMillis() {
    return unit.toMillis(amount);
  }

  public TimeUnit unit() {
    return unit;
  }

  @Override
  public String toString() {
    return amount + " " + unit.toString().toLowerCase(Locale.ROOT);
  }

  /**
   * Parses {@code 100ms}, {@code 2s}, {@code 5m}, {@code 1h}; a bare number is in {@code bareUnit}.
   *
   * @throws IllegalArgumentException when the text does not parse
   */
  public static TimeDuration parse(final String text, final TimeUnit bareUnit) {
    final Matcher m = FORMAT.matcher(text == null ? "" : text.trim().toLowerCase(Locale.ROOT));
    if (!m.matches()) {
      throw new IllegalArgumentException("Not a duration: " + text);
    }
    final String suffix = m.group(2);
    final TimeUnit unit = suffix == null ? bareUnit
        : suffix.equals("ms") ? TimeUnit.MILLISECONDS
        : suffix.equals("s") ? TimeUnit.SECONDS
        : suffix.equals("m") ? TimeUnit.MINUTES : TimeUnit.HOURS;
    return new TimeDuration(Long.parseLong(m.group(1)), unit);
  }
}
