/*
 * Adapts the Log interface to a java.util.logging Logger named after this class, and log() hands
 * out one shared instance. String messages go straight to the matching Logger method. Throwables
 * go through the private log, which uses the throwable's string form as the message and attaches
 * the throwable so the Logger records it.
 */
package oracle.dbtools.common.di;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.plugin.api.logging.Log;

/**
 * The Log used where none is injected: java.util.logging.
 */
public final class FallbackLog implements Log {

  /**
   * Created once at class initialisation; the private constructor leaves log() as the only way to
   * obtain an instance.
   */
  private static final Log LOG = new FallbackLog(Logger.getLogger(FallbackLog.class.getName()));

  private final Logger logger;

  private FallbackLog(final Logger logger) {
    this.logger = logger;
  }

  public static Log log() {
    return LOG;
  }

  private void log(final Level level, final Throwable t) {
    // String.valueOf gives "null" for a null throwable instead of throwing.
    logger.log(level, String.valueOf(t), t);
  }

  @Override
  public void severe(final String msg) {
    logger.severe(msg);
  }

  @Override
  public void severe(final Throwable t) {
    log(Level.SEVERE, t);
  }

  @Override
  public void warning(final String msg) {
    logger.warning(msg);
  }

  @Override
  public void warning(final Throwable t) {
    log(Level.WARNING, t);
  }

  @Override
  public void info(final String msg) {
    logger.info(msg);
  }

  @Override
  public void fine(final String msg) {
    logger.fine(msg);
  }

  @Override
  public void fine(final Throwable t) {
    log(Level.FINE, t);
  }

  @Override
  public void finer(final String msg) {
    logger.finer(msg);
  }

  @Override
  public void finer(final Throwable t) {
    log(Level.FINER, t);
  }

  @Override
  public void finest(final String msg) {
    logger.finest(msg);
  }

  @Override
  public void finest(final Throwable t) {
    log(Level.FINEST, t);
  }
}
