package oracle.dbtools.common.ucp;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Set;
import java.util.regex.Pattern;

import javax.inject.Inject;

import oracle.dbtools.common.concurrent.RetryStrategy;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.ucp.jdbc.LabelingCallback;

/**
 * Makes the pool's labeling callback, which switches a connection to the container and schema
 * named by its {@code container} and {@code schema} labels.
 */
@Provides
public class Connections {

  public static final String CONTAINER = "container";
  public static final String SCHEMA = "schema";

  @Inject
  public Connections() {
  }

  /**
   * A schema in the black list (upper case) is refused. The container is switched before the
   * schema, each step under the retry strategy.
   */
  public LabelingCallback callback(final RetryStrategy retries, final Set<String> schemaBlackList) {
    return (labels, conn) -> {
      final String container = labels.getProperty(CONTAINER);
      final String schema = labels.getProperty(SCHEMA);
      if (schema != null && schemaBlackList.contains(schema.toUpperCase())) {
        throw new SQLException("The database user: " + schema + " is not permitted to use this pool");
      }
      if (container != null) {
        alterSession(retries, conn, "container", container);
      }
      if (schema != null) {
        alterSession(retries, conn, "current_schema", schema);
      }
    };
  }

  /**
   * Names cannot be bound as parameters, so only plain (unquoted) identifiers are sent.
   */
  private static void alterSession(final RetryStrategy retries, final Connection conn, final String setting,
      final String name) throws SQLException {
    if (!IDENTIFIER.matcher(name).matches()) {
      throw new SQLException("Not a valid " + setting + " name: " + name);
    }
    retries.run(() -> {
      try (Statement stmt = conn.createStatement()) {
        stmt.execute("alter session set " + setting + " = " + name);
      }
    });
  }

  private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z][A-Za-z0-9_$#]*");
}
