/*
 * Reads typed pool settings from a Configuration. Each typed getter passes a parser to value,
 * which returns the default when the key is absent. When parsing fails, value logs a message
 * naming the value, key, pool and default at the requested level, then returns the default.
 */
package oracle.dbtools.common.config.db;

import java.util.function.Function;
import java.util.logging.Level;

import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Typed values of a pool configuration. A value that does not parse is logged, with the pool and
 * the key, and the default is used instead.
 */
class ConfigurationValues {

  ConfigurationValues(final String confName, final Configuration conf, final Log log) {
    this.confName = confName;
    this.conf = conf;
    this.log = log;
  }

  String get(final String key) {
    return conf.get(key);
  }

  String getPassword(final String key) {
    return conf.getPassword(key);
  }

  int intValue(final String key, final int defaultValue) {
    return intValue(Level.FINE, key, defaultValue);
  }

  int intValue(final Level level, final String key, final int defaultValue) {
    // Trimming lets " 5 " parse. NumberFormatException is an IllegalArgumentException, so text
    // such as "5x" falls back to the default.
    return value(level, key, defaultValue, v -> Integer.valueOf(v.trim()));
  }

  boolean booleanValue(final String key, final boolean defaultValue) {
    return value(Level.FINE, key, defaultValue, v -> {
      // Only true or false, in any case, is accepted, since Boolean.valueOf would quietly read any
      // other text as false.
      if (!v.trim().equalsIgnoreCase("true") && !v.trim().equalsIgnoreCase("false")) {
        throw new IllegalArgumentException(v);
      }
      return Boolean.valueOf(v.trim());
    });
  }

  /**
   * A bare number is in the unit of the default.
   */
  TimeDuration duration(final String key, final TimeDuration defaultValue) {
    // With a default of 10 seconds, "30" means 30 seconds, while "500ms" keeps its own unit.
    return value(Level.FINE, key, defaultValue, v -> TimeDuration.parse(v, defaultValue.unit()));
  }

  private <T> T value(final Level level, final String key, final T defaultValue, final Function<String, T> parse) {
    final String value = conf.get(key);
    // An absent key gives the default without logging.
    if (value == null) {
      return defaultValue;
    }
    try {
      // Only IllegalArgumentException is turned into the default; any other exception reaches the
      // caller.
      return parse.apply(value);
    } catch (final IllegalArgumentException e) {
      log(level, "The value: " + value + " of the setting: " + key + " of the pool: " + confName
          + " is not valid, the default: " + defaultValue + " is used");
      return defaultValue;
    }
  }

  private void log(final Level level, final String msg) {
    // Maps a java.util.logging level to the nearest Log method at or below it. For example, CONFIG
    // (700) lies below INFO (800) and at or above FINE (500), so it logs as fine.
    if (level.intValue() >= Level.SEVERE.intValue()) {
      log.severe(msg);
    } else if (level.intValue() >= Level.WARNING.intValue()) {
      log.warning(msg);
    } else if (level.intValue() >= Level.INFO.intValue()) {
      log.info(msg);
    } else if (level.intValue() >= Level.FINE.intValue()) {
      log.fine(msg);
    } else if (level.intValue() >= Level.FINER.intValue()) {
      log.finer(msg);
    } else {
      log.finest(msg);
    }
  }

  private final String confName;
  private final Configuration conf;
  private final Log log;
}
