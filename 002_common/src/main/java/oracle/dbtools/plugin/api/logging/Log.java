/*
 * Logging interface with six levels, from severe to finest. Every level except info also accepts a
 * Throwable in place of a message.
 */
package oracle.dbtools.plugin.api.logging;

/**
 * A log with the levels of java.util.logging.
 */
public interface Log {

  void severe(String msg);

  void severe(Throwable t);

  void warning(String msg);

  void warning(Throwable t);

  void info(String msg);

  void fine(String msg);

  void fine(Throwable t);

  void finer(String msg);

  void finer(Throwable t);

  void finest(String msg);

  void finest(Throwable t);
}
