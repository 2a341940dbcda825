/*
 * Exception for a pool identifier that has no configuration, tagged CONFIGURATION_DOES_NOT_EXIST.
 * Its message prints the identifier through toString, which leaves out the password.
 */
package oracle.dbtools.common.jdbc;

import oracle.dbtools.common.config.db.DataSourceIdentifier;

/**
 * A pool that is not configured.
 */
public class ConfigurationDoesNotExistException extends ConnectionPoolException {

  public ConfigurationDoesNotExistException(final DataSourceIdentifier id) {
    this("The pool named: " + id + " is not configured", null);
  }

  private ConfigurationDoesNotExistException(final String message, final Throwable cause) {
    super(Error.CONFIGURATION_DOES_NOT_EXIST, message, cause);
  }

  @Override
  public ConfigurationDoesNotExistException duplicate() {
    // The copy keeps the message and chains this exception as its cause.
    return new ConfigurationDoesNotExistException(getMessage(), this);
  }

  private static final long serialVersionUID = 1L;
}
