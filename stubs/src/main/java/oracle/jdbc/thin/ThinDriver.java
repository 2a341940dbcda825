// Stands in for the maker's database server and its thin JDBC driver: each service (or SID) of a
// jdbc:oracle:thin:@ URL is one in-memory H2 database in Oracle mode, shared in the JVM. H2 does the
// SQL and checks user and password; this adds only what the project sends and H2 lacks.
package oracle.jdbc.thin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLSyntaxErrorException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.api.ErrorCode;

public class ThinDriver implements Driver {

  private static final String PREFIX = "jdbc:oracle:thin:@";
  private static final Pattern DESCRIPTION = Pattern.compile("(?i)\\(\\s*(?:SERVICE_NAME|SID)\\s*=\\s*([^)\\s]+)\\s*\\)");
  private static final Pattern SERVICE = Pattern.compile("(?://)?[^:/]+(?::\\d+)?/([^:/?\\s]+)");
  private static final Pattern SID = Pattern.compile("[^:/]+:\\d+:([^:/?\\s]+)");
  private static final Pattern SYS_CONTEXT = Pattern.compile("(?i)sys_context\\s*\\(\\s*'(\\w+)'\\s*,\\s*'(\\w+)'\\s*\\)");
  private static final Pattern ALTER = Pattern.compile("(?is)\\s*alter\\s+session\\s+set\\s+(container|current_schema)\\s*=\\s*(\"[^\"]+\"|[\\w$#]+)\\s*;?\\s*");
  private static final Pattern BLOCK = Pattern.compile("(?is)\\s*(declare|begin)\\b.*");
  private static final Pattern INTO = Pattern.compile("(?is)select\\s+(.+?)\\s+into\\s+(\\w+)\\s+(from\\s.+?)\\s*;");
  private static final Pattern OUT = Pattern.compile("\\?\\s*:=\\s*(\\w+)\\s*;");
  private static final Pattern VARIABLE = Pattern.compile("(?i)(\\w+)\\s+\\w+(?:\\(\\d+\\))?\\s*:=\\s*(.+?)\\s*;");
  private static final Pattern SKIP = Pattern.compile("(?i)declare|begin|end\\s*;|\\$IF\\b.*\\$THEN|\\$END");
  private static final Object PASS = new Object();

  static {
    try {
      DriverManager.registerDriver(new ThinDriver());
    } catch (SQLException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  @Override
  public boolean acceptsURL(String url) {
    return url != null && url.startsWith(PREFIX);
  }

  @Override
  public Connection connect(String url, Properties info) throws SQLException {
    if (!acceptsURL(url)) {
      return null;
    }
    final String where = url.substring(PREFIX.length()).trim();
    Matcher m = DESCRIPTION.matcher(where);
    if (!m.find() && !(m = SERVICE.matcher(where)).matches() && !(m = SID.matcher(where)).matches()) {
      throw new SQLException("Unsupported URL: " + url);
    }
    final Properties h2 = new Properties();
    for (String key : new String[] {"user", "password"}) {
      if (info != null && info.getProperty(key) != null) {
        h2.setProperty(key, info.getProperty(key));
      }
    }
    final String h2url = "jdbc:h2:mem:" + m.group(1) + ";MODE=Oracle";
    Connection conn;
    try {
      // only an admin may set DB_CLOSE_DELAY, so only the first connection (which creates the database) sets it
      conn = new org.h2.Driver().connect(h2url + ";IFEXISTS=TRUE", h2);
    } catch (SQLException e) {
      if (e.getErrorCode() != ErrorCode.DATABASE_NOT_FOUND_WITH_IF_EXISTS_1) {
        throw e;
      }
      conn = new org.h2.Driver().connect(h2url + ";DB_CLOSE_DELAY=-1", h2);
    }
    return new Session(conn).proxy;
  }

  @Override
  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
    return new DriverPropertyInfo[0];
  }

  @Override
  public int getMajorVersion() {
    // A fixed 1.0 here rather than the vendor driver's release number.
    return 1;
  }

  @Override
  public int getMinorVersion() {
    return 0;
  }

  @Override
  public boolean jdbcCompliant() {
    // Reports false, where the vendor driver reports true.
    return false;
  }

  @Override
  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException();
  }

  interface Hook {
    /** The result of the call, or PASS to hand it (with its possibly changed arguments) to the target. */
    Object call(Method m, Object[] a) throws Throwable;
  }

  /** A proxy of type that hands calls the hook passes on to target (none: not supported). */
  static <T> T wrap(Class<T> type, Object target, Hook hook) {
    return type.cast(Proxy.newProxyInstance(ThinDriver.class.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
      try {
        final Object result = hook.call(m, a);
        if (result != PASS) {
          return result;
        }
        if (target == null) {
          throw new SQLFeatureNotSupportedException(m.getName());
        }
        return m.invoke(target, a);
      } catch (InvocationTargetException e) {
        throw e.getCause();
      }
    }));
  }

  /** One connection: the H2 connection, the session user and the container it is in. */
  static final class Session {
    final Connection h2;
    final Connection proxy;
    final String user;
    String container;

    Session(Connection h2) throws SQLException {
      this.h2 = h2;
      this.user = h2.getMetaData().getUserName();
      // Without a V$CONTAINERS table, con_name reads as NULL, where a real non-container database
      // returns its own name.
      this.container = containers() == null ? null : "CDB$ROOT";
      this.proxy = wrap(Connection.class, h2, this::connection);
    }

    private Object connection(Method m, Object[] a) throws Throwable {
      switch (m.getName()) {
        case "getMetaData":
          return wrap(DatabaseMetaData.class, h2.getMetaData(), (mm, aa) -> "getDatabaseProductName".equals(mm.getName())
              ? "Oracle" : "getConnection".equals(mm.getName()) ? proxy : PASS);
        case "createStatement":
          final Statement stmt = (Statement) m.invoke(h2, a);
          return wrap(Statement.class, stmt, this::statement);
        case "prepareCall":
          if (BLOCK.matcher((String) a[0]).matches()) {
            return block((String) a[0]);
          }
          // fall through
        case "prepareStatement":
          a[0] = rewrite((String) a[0]);
          return PASS;
        default:
          return PASS;
      }
    }

    private Object statement(Method m, Object[] a) throws SQLException {
      if (!m.getName().startsWith("execute") || a == null || !(a[0] instanceof String)) {
        return PASS;
      }
      final Matcher alter = ALTER.matcher((String) a[0]);
      if (!alter.matches()) {
        a[0] = rewrite((String) a[0]);
        return PASS;
      }
      final String name = alter.group(2);
      if ("current_schema".equalsIgnoreCase(alter.group(1))) {
        try (Statement stmt = h2.createStatement()) {
          stmt.execute("SET SCHEMA " + name);
        }
      } else {
        final String pdb = name.startsWith("\"") ? name.substring(1, name.length() - 1) : name.toUpperCase();
        final String table = containers();
        boolean found = false;
        if (table != null) {
          try (PreparedStatement ps = h2.prepareStatement("select count(*) from " + table + " where NAME = ?")) {
            ps.setString(1, pdb);
            try (ResultSet rs = ps.executeQuery()) {
              found = rs.next() && rs.getInt(1) > 0;
            }
          }
        }
        if (!found) {
          // Only the name read back by con_name changes; schema and data stay as they were,
          // whereas the database moves the session into that pluggable database.
          throw new SQLException("ORA-65011: Pluggable database " + pdb + " does not exist.", "99999", 65011);
        }
        container = pdb;
      }
      // The ALTER itself never reaches H2, so the statement reports no result set and zero rows.
      return m.getReturnType() == boolean.class ? (Object) Boolean.FALSE : (Object) 0;
    }

    /** The V$CONTAINERS table of this database, with its schema, or null when it has none. */
    private String containers() throws SQLException {
      try (PreparedStatement ps = h2.prepareStatement(
          "select TABLE_SCHEMA from INFORMATION_SCHEMA.TABLES where TABLE_NAME = 'V$CONTAINERS'");
          ResultSet rs = ps.executeQuery()) {
        return rs.next() ? '"' + rs.getString(1) + "\".\"V$CONTAINERS\"" : null;
      }
    }

    /** The sql with each sys_context('userenv', …) replaced by its value. */
    private String rewrite(String sql) throws SQLException {
      final Matcher m = SYS_CONTEXT.matcher(sql);
      final StringBuilder out = new StringBuilder();
      while (m.find()) {
        final String parameter = m.group(2).toLowerCase();
        // Only USERENV CON_NAME and SESSION_USER are answered; the database accepts many more
        // parameters and namespaces, which here raise ORA-02003.
        if (!"userenv".equalsIgnoreCase(m.group(1)) || !parameter.matches("con_name|session_user")) {
          throw new SQLException("ORA-02003: invalid USERENV parameter", "42000", 2003);
        }
        final String value = "con_name".equals(parameter) ? container : user;
        m.appendReplacement(out, Matcher.quoteReplacement(value == null ? "NULL" : "'" + value.replace("'", "''") + "'"));
      }
      return m.appendTail(out).toString();
    }

    /** The anonymous block, run line by line on execute; its out parameters in order of their "? := v;". */
    private CallableStatement block(String sql) {
      final List<Object> outs = new ArrayList<>();
      final Object[] last = new Object[1];
      return wrap(CallableStatement.class, null, (m, a) -> {
        switch (m.getName()) {
          case "registerOutParameter":
          // Registration and types are ignored; out values come back as the values named by each
          // "? := v;" line, in the order those lines appear.
          case "close":
            return null;
          case "execute":
            run(sql, outs);
            return false;
          case "getObject":
            return last[0] = outs.get((Integer) a[0] - 1);
          case "getString":
            return (last[0] = outs.get((Integer) a[0] - 1)) == null ? null : last[0].toString();
          case "getInt":
            return (last[0] = outs.get((Integer) a[0] - 1)) == null ? 0 : ((Number) last[0]).intValue();
          case "wasNull":
            return last[0] == null;
          default:
            return PASS;
        }
      });
    }

    /**
     * Only empty lines, block keywords, SELECT INTO, "? := v;" and simple declarations with := are
     * run; the database runs any PL/SQL, whereas anything else here raises
     * SQLSyntaxErrorException.
     */
    private void run(String sql, List<Object> outs) throws SQLException {
      final Map<String, Object> variables = new HashMap<>();
      outs.clear();
      for (String line : sql.split("\n")) {
        final String s = line.trim();
        Matcher m;
        if (s.isEmpty() || SKIP.matcher(s).matches()) {
          continue;
        } else if ((m = INTO.matcher(s)).matches()) {
          variables.put(m.group(2).toLowerCase(), value("select " + m.group(1) + " " + m.group(3)));
        } else if ((m = OUT.matcher(s)).matches()) {
          outs.add(variables.get(m.group(1).toLowerCase()));
        } else if ((m = VARIABLE.matcher(s)).matches()) {
          variables.put(m.group(1).toLowerCase(), value("select " + m.group(2) + " from dual"));
        } else {
          throw new SQLSyntaxErrorException("Unsupported PL/SQL: " + s);
        }
      }
    }

    private Object value(String query) throws SQLException {
      try (PreparedStatement ps = h2.prepareStatement(rewrite(query)); ResultSet rs = ps.executeQuery()) {
        if (!rs.next()) {
          throw new SQLException("ORA-01403: no data found", "02000", 1403);
        }
        return rs.getObject(1);
      }
    }
  }
}
