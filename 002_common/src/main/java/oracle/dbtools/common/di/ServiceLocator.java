package oracle.dbtools.common.di;

public interface ServiceLocator {

  /**
   * @return the services registered under the type and constraint, in registration order
   */
  <T> Iterable<T> acquireAll(Class<T> type, DependencyConstraints constraints);
}
