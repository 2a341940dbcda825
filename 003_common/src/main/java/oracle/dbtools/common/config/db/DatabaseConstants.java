package oracle.dbtools.common.config.db;

/**
 * Constants used by Database Connectivity.
 *
 */
public class DatabaseConstants {

  /** The name of this application for use during Proxy authentication*/
  public final static String APPLICATION_NAME = "apex";

  /** The LRU cache type. */
  public static final String CACHETYPE_LRU = "lru";

  /** The time based cache type. */
  public static final String CACHETYPE_EXPIRE = "expire";

  /** Connection type for direct basic connections. */
  public static final String CONN_TYPE_BASIC = "basic";

  /** Connection type for custom URL connections. */
  public static final String CONN_TYPE_CUSTOMURL = "customurl";

  /** Connection type for tns identifiers. */
  public static final String CONN_TYPE_TNS = "tns";

  /**
   * Connection Type.
   *
   * <p>This is the type of connection to use for the database connection.
   *
   * <p>Valid values are {@code basic},{@code tns} and {@code customUrl}.
   */
  public static final String DB_CONNECTION_TYPE = "db.connectionType";

  /**
   * Custom JDBC URL.
   *
   * <p>This is used to determine the URL that is used to connect to the database if a {@link #DB_CONNECTION_TYPE} of
   * {@code customUrl} is utilised.
   */
  public static final String DB_CUSTOMURL = "db.customURL";

  /** The host name of the database.. */
  public static final String DB_HOST = "db.hostname";

  /**
   * The password to connect to the database with. Must be {@code null} when connecting with a proxy user.
   */
  public static final String DB_PASSWORD = "db.password";

  /**
   * Should a connection for each concurrent thread be used.
   *
   * <p>If set to {@code true} then a connection per thread is used. If set to {@code false} then only one connection is
   * used and concurrent threads will wait for the connection to be returned before 'executing' their SQL.
   */
  public static final String DB_PER_THREAD_CACHE = "db.cacheConnectionPerThread";

  /** The port of the database. */
  public static final String DB_PORT = "db.port";

  /**
   * The name of the PL/SQL gateway.
   *
   * <p>This must be supplied if the database supports a PL/SQL gateway, i.e. because the APEX Listener can use a
   * connection pool.
   */
  public static final String DB_PROXY_PLSQL_GATEWAY = "db.proxyPlSqlGateway";

  /**
   * Optional suffix for the servicename to be appended to a connection string.
   */
  public static final String DB_SERVICE_NAME_SUFFIX = "db.serviceNameSuffix";

  /** The service name of the database. */
  public static final String DB_SERVICENAME = "db.servicename";

  /** The SID of the database. */
  public static final String DB_SID = "db.sid";

  /**
   *TNS alias name.
   *
   * <p>This is the tns alias name that is used from the tnsnames.ora file located at the {@link #DB_TNSDIRECTORY}.
   */
  public static final String DB_TNSALIASNAME = "db.tnsAliasName";

  /**
   * The TNS directory where the tns names file is located.
   *
   * <p>This is set regardless of the {@link #DB_CONNECTION_TYPE} to resolve any {@code IFILE} entries that may resolve
   * to server side context files as well as client side context files.
   */
  public static final String DB_TNSDIRECTORY = "db.tnsDirectory";

  /**
   * If true, it will force a CDB to be common for multitenant.
   *
   * <p>If set to {@code true} then the pool will be forced as common pool in multitenant databases. If set to
   * {@code false} then the pool will be used as specified by the user login.
   */
  public static final String DB_COMMON_CDB_POOL = "db.commonCDBPool";
  
  /**
   * List of Users to Blacklist.
   *
   * <p>If any of the users listed in the blacklist attempt to use the pool it will be rejected with an Unauthorized error.
   */
  public static final String DB_BLACK_lIST_USERS = "db.proxyBlackList";

  /**
   * The username to connect to the database with.
   *
   * <p>This must be the end user when using proxy authentication.
   */
  public static final String DB_USERNAME = "db.username";

  /**
   * The path to the Auto Login wallet.
   */
  public static final String DB_WALLET_ZIP = "db.wallet.zip";

  /**
   * The name of the service found in the Auto Login wallet which specifies its connection identifier
   */
  public static final String DB_WALLET_ZIP_SERVICE = "db.wallet.zip.service";

  /** The {@link #JDBC_DRIVERTYPE} for the OCI8 driver. */
  public static final String DRIVERTYPE_OCI8 = "oci8";

  /** The {@link #JDBC_DRIVERTYPE} for the Thin/Java driver. */
  public static final String DRIVERTYPE_THIN = "thin";

  /** Specifies the timeout in seconds for an invalid pool to be checked again. */
  public static final String DB_INVALID_POOL_TIMEOUT = "db.invalidPoolTimeout";

  /** Look for idle connections and clean these up. */
  @Deprecated
  public static final String JDBC_ABANDONEDCONNECTIONTIMEOUT = "jdbc.AbandonedConnectionTimeout";

  /**
   * Name of the factory class used when creating the pool.  The class must implement 
   * {@link oracle.dbtools.common.pools.ProxyConnectionFactory}
   */
  public static final String JDBC_CONNECTION_FACTORY = "jdbc.connectionFactory";

  /**
   * Specifies which driver class to use.
   *
   * <p>This is used when utilising the default connection factory and if this is not specified it defaults to
   * {@code oracle.jdbc.pool.OracleDataSource}.
   */
  public static final String JDBC_DRIVER_NAME = "jdbc.driverName";

  /**
   * Specifies which driver to use for the connection.
   *
   * <p>Valid values are {@value #DRIVERTYPE_OCI8} or {@value #DRIVERTYPE_THIN}. If this is not specified then
   * {@code Thin/java} is used.
   */
  public static final String JDBC_DRIVERTYPE = "jdbc.DriverType";

  /**
   * The time in seconds a connection can be idle before it is closed.
   *
   * <p>If this is set to 0 then connection timeout will be disabled.
   */
  public static final String JDBC_INACTIVITYTIMEOUT = "jdbc.InactivityTimeout";

  /**
   * Specifies how many connections should be immediately created.
   *
   * <p>This is the initial number of cached connections.
   */
  public static final String JDBC_INITIALLIMIT = "jdbc.InitialLimit";

  /**
   * Specifies the default maximum number of rows.
   *
   * <p>If the statement is altered to have more rows then this limit will remain in force. If no value is supplied, the
   * default is 10000. If a value of {@code 0} is used, then no limit is imposed.
   */
  public static final String JDBC_MAX_ROWS = "jdbc.maxRows";

  /** The maximum number of times a connection can be borrowed and returned before it is closed. */
  public static final String JDBC_MAXCONNECTIONREUSECOUNT = "jdbc.MaxConnectionReuseCount";

  /** Maximum number of connections in the pool. */
  public static final String JDBC_MAXLIMIT = "jdbc.MaxLimit";

  /** The number of statements that can be cached per connection. */
  public static final String JDBC_MAXSTATEMENTSLIMIT = "jdbc.MaxStatementsLimit";

  /** How many connections must be maintained in the pool, even when the connections are idle. */
  public static final String JDBC_MINLIMIT = "jdbc.MinLimit";

  /**
   * The ONS Configuration string which is needed when ONS is enabled.
   *
   * <p>This is used to provide Fast Connection Failover.
   */
  public static final String JDBC_ONS_CONFIG = "jdbc.ONSConfig";

  /**
   * Enables Using ONS(Oracle Notification Service).
   *
   * <p>This is used to provide Fast Connection Failover. This can only be used when the {@link #DB_CONNECTION_TYPE}
   * is set to {@link #CONN_TYPE_TNS}.
   */
  public static final String JDBC_ONS_ENABLED = "jdbc.enableONS";

  /**
   * Specifies the statement timeout in seconds before a query is cancelled.
   */
  public static final String JDBC_STATEMENT_TIMEOUT = "jdbc.statementTimeout";

  /** Enables JMX for the Universal Connection Pool. */
  public static final String JDBC_UCP_ENABLED = "jdbc.ucp.enableJMX";

  /**
   * Enables debugging input streams open/close.
   * A system property to turn on resource leak debugging which record a call stack 
   * when resources are opened so the origin can be investigated if a resource is not closed.
   */
  public static final String DEBUG_TRACK_RESOURCES = "debug.trackResources";

  /**
   * The number attempts to acquire a database connection.
   */
  public static final String DB_ACQUIRE_RETRY_COUNT = "db.acquireRetryCount";
  
  /**
   * The delay exponent in seconds to calculate the time of the next attempt in seconds.
   * Waiting time = aquireBackOffInterval ^ a number of attempts
   */
  public static final String DB_ACQUIRE_BACK_OFF_INTERVAL = "db.aquireBackOffInterval";
  
  /**
   * The end limit in milliseconds until when the connection is retried
   */
  public static final String DB_ACQUIRE_MAXIMUM_INTERVAL = "db.acquireMaximumInterval";

  /**
   * Specifies the default maximum number of rows.
   *
   * <p>If the statement is altered to have more rows then this limit will remain in force. If no value is supplied, the
   * default is 10000. If a value of {@code 0} is used, then no limit is imposed.
   */
  public static final int DEFAULT_MAX_ROWS = 10000;
  
  /** Authentication enabled. */
  public static final String JDBC_AUTHENTICATION_ENABLED = "jdbc.auth.enabled";
  
  /**
   * Enables HTTP SQL support and specifies whether it is enabled or disabled.
   * 
   * <p>Valid values are "enabled" or "disabled"
   */
  public static final String REST_ENABLED_SQL = "restEnabledSql.active";

}
