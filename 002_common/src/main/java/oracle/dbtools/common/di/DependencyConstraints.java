package oracle.dbtools.common.di;

/**
 * Qualifies a service registration.
 */
public enum DependencyConstraints {
  NO_CONSTRAINTS
}
