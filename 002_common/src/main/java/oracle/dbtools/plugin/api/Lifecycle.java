package oracle.dbtools.plugin.api;

/**
 * A service told when the application starts and stops.
 */
public interface Lifecycle {

  void startup();

  void shutdown();
}
