/*
 * Exception for a configured pool that could not be set up, tagged CONFIGURATION_INVALID. Its
 * message joins the identifier with the message of the underlying failure.
 */
package oracle.dbtools.common.jdbc;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * A pool whose configuration does not give a working pool.
 */
public class ConnectionPoolConfigurationException extends ConnectionPoolException {

  public ConnectionPoolConfigurationException(final DataSourceIdentifier id, final Configuration conf,
      final Throwable cause) {
    // The cause must be non-null, because its message is read while the text is built.
    this("The pool named: " + id + " is not correctly configured, error: " + cause.getMessage(), cause);
  }

  private ConnectionPoolConfigurationException(final String message, final Throwable cause) {
    super(Error.CONFIGURATION_INVALID, message, cause);
  }

  @Override
  public ConnectionPoolConfigurationException duplicate() {
    // The copy keeps the message and chains this exception as its cause, so both carry the same
    // error kind.
    return new ConnectionPoolConfigurationException(getMessage(), this);
  }

  private static final long serialVersionUID = 1L;
}
