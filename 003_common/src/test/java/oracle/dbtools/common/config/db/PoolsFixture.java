package oracle.dbtools.common.config.db;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.pools.DataSourceTargetsProvider;
import oracle.dbtools.common.timing.SystemTimingClock;
import oracle.dbtools.common.ucp.Connections;
import oracle.dbtools.common.util.IOStreamsProvider;
import oracle.dbtools.plugin.api.logging.Log;

/** The pools of a configuration folder, joined as the start joins them, over the database stand-in. */
public final class PoolsFixture {
  public final DatabasePools pools;
  public final DataSourceTargetsProvider targets;

  public PoolsFixture(Path folder) {
    Log log = FallbackLog.log();
    DataSourceConfigurationsProvider confs = new DataSourceConfigurationsProvider(log, IOStreamsProvider.getInstance(), folder);
    pools = new DatabasePools(log, new SystemTimingClock(), IOStreamsProvider.getInstance(), confs, new DatabaseURLs(),
        new PoolManager(log, null), new Connections(), null, folder.toString());
    targets = new DataSourceTargetsProvider(() -> log, () -> pools, () -> confs);
  }

  /** Writes the settings (name, value, ...) to the file of the folder. */
  public static void conf(Path folder, String file, String... settings) throws Exception {
    Fixtures.write(folder.resolve(file), settings);
  }

  /**
   * The URL of a new database (a CDB with the container SALES when asked) made by ORDS_PUBLIC_USER/pw, with
   * the users HR/hr (DBA, REST enabled) and SCOTT/tiger, and the views the authentication reads.
   */
  public static String database(String name, boolean cdb) throws Exception {
    String url = "jdbc:oracle:thin:@//localhost:1521/" + name;
    try (Connection conn = DriverManager.getConnection(url, "ORDS_PUBLIC_USER", "pw"); Statement stmt = conn.createStatement()) {
      stmt.execute("create user HR password 'hr'; create user SCOTT password 'tiger'; create schema HR;"
          + "create table rest_schemas(name varchar(30)); insert into rest_schemas values ('HR');"
          + "create view user_ords_schemas as select * from rest_schemas where name = current_user;"
          + "create view user_role_privs as select 'DBA' granted_role from dual where current_user = 'HR';"
          + "grant select on user_ords_schemas to public; grant select on user_role_privs to public;"
          + (cdb ? "create table \"V$CONTAINERS\"(name varchar(30)); insert into \"V$CONTAINERS\" values ('SALES');" : ""));
    }
    return url;
  }
}
