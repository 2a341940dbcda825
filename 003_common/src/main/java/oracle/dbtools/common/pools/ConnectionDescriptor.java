/*
 * Describes which Oracle container and session user a JDBC connection targets, and derives
 * capability flags from them. The static descriptor factory reads the container name and session
 * user through sys_context and classifies the container with OracleConnectionType. It computes
 * metadata-lookup support once, when the descriptor is created. Non-Oracle connections get the
 * shared NON_ORACLE instance. Fields are final, and schema(id) returns a new descriptor instead of
 * changing this one. Equality and hashing use the connection type, container type, container and
 * schema, but ignore the two boolean flags.
 */
package oracle.dbtools.common.pools;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * A JDBC Connection's targetted Oracle container and schema.
 */
public class ConnectionDescriptor
{
  /**
   * Derives metadata-lookup support from the container type and schema, and leaves container
   * switching enabled. oracleType must be non-null because that derivation calls a method on it.
   */
  ConnectionDescriptor(ConnectionType type,
                       OracleConnectionType oracleType,
                       String container,
                       String schema)
  {
    this(type, oracleType, container, schema, supportsMetadataLookup(oracleType, schema), false);
  }

  /**
   * Same derivation as above, but the caller decides whether container switching is disabled.
   */
  ConnectionDescriptor(ConnectionType type,
                       OracleConnectionType oracleType,
                       String container,
                       String schema,
                       boolean containerSwitchDisabled)
  {
    this(type, oracleType, container, schema, supportsMetadataLookup(oracleType, schema), containerSwitchDisabled);
  }

  /**
   * Stores every value as given; the other constructors, descriptor() and schema(id) all end up
   * here.
   */
  ConnectionDescriptor(ConnectionType type,
                       OracleConnectionType oracleType,
                       String container,
                       String schema,
                       boolean supportsMetadataLookup,
                       boolean containerSwitchDisabled)
  {
    this.type = type;
    this.oracleType = oracleType;
    this.container = container;
    this.schema = schema;
    this.supportsMetadataLookup = supportsMetadataLookup;
    this.containerSwitchDisabled = containerSwitchDisabled;
  }

  /**
   * Container and schema are compared by value, where null equals only null, and the two enums by
   * identity. supportsMetadataLookup and containerSwitchDisabled are not compared, so descriptors
   * differing only in those flags are equal.
   */
  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    if (obj == null)
    {
      return false;
    }
    if (getClass() != obj.getClass())
    {
      return false;
    }
    ConnectionDescriptor other = (ConnectionDescriptor)obj;
    if (this.container == null)
    {
      if (other.container != null)
      {
        return false;
      }
    }
    else if (!this.container.equals(other.container))
    {
      return false;
    }
    if (this.oracleType != other.oracleType)
    {
      return false;
    }
    if (this.schema == null)
    {
      if (other.schema != null)
      {
        return false;
      }
    }
    else if (!this.schema.equals(other.schema))
    {
      return false;
    }
    if (this.type != other.type)
    {
      return false;
    }
    return true;
  }

  /**
   * Combines the same four fields as equals with multiplier 31, so equal descriptors always hash
   * alike.
   */
  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((this.container == null) ? 0 : this.container.hashCode());
    result = prime * result + ((this.oracleType == null) ? 0 : this.oracleType.hashCode());
    result = prime * result + ((this.schema == null) ? 0 : this.schema.hashCode());
    result = prime * result + ((this.type == null) ? 0 : this.type.hashCode());
    return result;
  }

  /**
   * A null container or schema in id keeps this descriptor's value. The container type is
   * recomputed from the resulting container, for example "CDB$ROOT" gives CDB and null gives
   * NON_CONTAINER. supportsMetadataLookup is copied rather than recomputed for the new schema.
   */
  public ConnectionDescriptor schema(DataSourceIdentifier id)
  {
    String container = id.container() == null ? this.container : id.container();
    String schema = id.schema() == null ? this.schema : id.schema();

    OracleConnectionType oracleType = OracleConnectionType.type(container);

    boolean supportsMetadataLookup = this.supportsMetadataLookup;

    return new ConnectionDescriptor(this.type, oracleType, container, schema, supportsMetadataLookup, containerSwitchDisabled);
  }

  public boolean supportsContainerSwitch()
  {
    // Container switch is never supported when it has explicitly been disabled.
    if (containerSwitchDisabled)
    {
      return false;
    }

    // type must be non-null here, or the switch throws NullPointerException; default covers every
    // type other than EMULATOR and OTHER.
    switch (type) {
    // Emulator connections depend only on the container type.
    case EMULATOR:
      return oracleType.supportsContainerSwitch();

    case OTHER:
      return false;
    // Oracle connections additionally require ORDS_PUBLIC_USER.
    default:
      // Only CDB containers qualify, and the schema match is case-sensitive: "ORDS_PUBLIC_USER" on
      // CDB$ROOT passes, "ords_public_user" does not.
      return oracleType.supportsContainerSwitch() && ORDS_PUBLIC_USER.equals(this.schema);
    }
  }

  public boolean supportsMetadataLookup()
  {
    return this.supportsMetadataLookup;
  }

  public boolean supportsSchemaProxy()
  {
    // Emulator connections always qualify. Others need the connection type's own proxy support
    // plus an exact, case-sensitive ORDS_PUBLIC_USER session user; type must not be null.
    return ConnectionType.EMULATOR == type || (type.supportsSchemaProxy() && ORDS_PUBLIC_USER.equals(this.schema));
  }

  /**
   * Schema resolution is available for pluggable or non-container connections made as
   * ORDS_PUBLIC_USER or APEX_LISTENER.
   *
   * @return True if schemas can be resolved through this connection.
   */
  public boolean supportsSchemaResolution()
  {
    // Unlike the container-switch and proxy checks, these schema names match case-insensitively,
    // and a null schema yields false.
    return (OracleConnectionType.PDB == this.oracleType || OracleConnectionType.NON_CONTAINER == this.oracleType) &&
      (ORDS_PUBLIC_USER.equalsIgnoreCase(this.schema) ||
       APEX_LISTENER.equalsIgnoreCase(this.schema));
  }

  /**
   * Null fields are left out of the text, and the two boolean flags are never shown.
   */
  @Override
  public String toString()
  {
    final StringBuilder builder = new StringBuilder();
    builder.append("ConnectionDescriptor [");
    if (container != null)
    {
      builder.append("container=");
      builder.append(container);
      builder.append(", ");
    }
    if (oracleType != null)
    {
      builder.append("oracleType=");
      builder.append(oracleType);
      builder.append(", ");
    }
    if (schema != null)
    {
      builder.append("schema=");
      builder.append(schema);
      builder.append(", ");
    }
    if (type != null)
    {
      builder.append("type=");
      builder.append(type);
    }
    builder.append("]");
    return builder.toString();
  }

  /**
   * conf may be null, which leaves container switching enabled; any value for db.serviceNameSuffix
   * disables it. SQL errors are not thrown. They yield a NON_CONTAINER descriptor with no metadata
   * lookup and switching disabled.
   */
  public static ConnectionDescriptor descriptor(Connection conn, Configuration conf)
  {
    boolean containerSwitchDisabled = isContainerSwitchDisabled(conf);
    ConnectionType type = ConnectionType.type(conn);
    if (ConnectionType.OTHER == type)
    {
      return nonOracle();
    }
    // One round trip reads both values, and try-with-resources closes the statement and result set
    // on every path.
    try (PreparedStatement stmt = conn.prepareStatement("select sys_context('userenv', 'con_name') con_name, sys_context('userenv', 'session_user') user_name from dual"); ResultSet rs = stmt.executeQuery();)
    {
      // A query against dual returns a single row, so the result of next() is not checked.
      rs.next();
      String container = rs.getString(1);
      String schema = rs.getString(2);

      // null con_name gives NON_CONTAINER, "CDB$ROOT" in any case gives CDB, and any other name
      // gives PDB.
      OracleConnectionType oracleType = OracleConnectionType.type(container);

      boolean supportsMetadataLookup = supportsMetadataLookup(oracleType, schema);

      return new ConnectionDescriptor(type, oracleType, container, schema, supportsMetadataLookup, containerSwitchDisabled);
    }
    catch (SQLException e)
    {
      // The con_name parameter is unknown to this database, so query only the session user
      // and treat it as a non-container database.
      if (e.getErrorCode() == INVALID_USERENV_PARAMETER)
      {
        try (PreparedStatement stmt = conn.prepareStatement("select sys_context('userenv', 'session_user') user_name from dual"); ResultSet rs = stmt.executeQuery();)
        {
          rs.next();
          String schema = rs.getString(1);

          boolean supportsSchemaMetadataLookup = supportsMetadataLookup(OracleConnectionType.NON_CONTAINER, schema);

          return new ConnectionDescriptor(type, OracleConnectionType.NON_CONTAINER, null, schema, supportsSchemaMetadataLookup, containerSwitchDisabled);
        }
        catch (SQLException ex)
        {
          // Fall back to a descriptor without metadata lookup or container switch.
          return new ConnectionDescriptor(type, OracleConnectionType.NON_CONTAINER, null, null, false, true);
        }
      }

      // Any other SQL error code gets the same restricted NON_CONTAINER descriptor without a
      // retry.
      return new ConnectionDescriptor(type, OracleConnectionType.NON_CONTAINER, null, null, false, true);
    }
  }

  /**
   * True only for NON_CONTAINER or PDB containers whose schema equals ORDS_PUBLIC_USER ignoring
   * case. For example, PDB with "ords_public_user" gives true, while CDB with the same schema
   * gives false. A null schema gives false.
   */
  private static boolean supportsMetadataLookup(OracleConnectionType oracleType, String schema)
  {
    return (oracleType.supportsSchemaLookup() &&
            ORDS_PUBLIC_USER.equalsIgnoreCase(schema));
  }

  /**
   * Only whether the key is present matters; its value is not read here.
   */
  private static boolean isContainerSwitchDisabled(Configuration conf)
  {
    return conf == null ? false : conf.get("db.serviceNameSuffix") != null;
  }

  public static ConnectionDescriptor nonOracle()
  {
    return NON_ORACLE;
  }

  private final ConnectionType type;
  private final String container;
  private final OracleConnectionType oracleType;
  private final String schema;
  private final boolean supportsMetadataLookup;
  private final boolean containerSwitchDisabled;

  /**
   * Assigned in the static initializer at the end of the class, so nonOracle() always returns this
   * one instance.
   */
  private static final ConnectionDescriptor NON_ORACLE;

  /**
   * Error code that descriptor() treats as the con_name parameter being unknown, which triggers
   * the session-user-only query.
   */
  private static final int INVALID_USERENV_PARAMETER = 2003;

  /*
   * A container named 'CDB$ROOT' is the root container, no container name means a
   * non-container database, and any other container name is a pluggable database.
   */
  enum OracleConnectionType
  {
    /**
     * Only CDB supports container switching, only NON_CONTAINER and PDB support schema lookup, and
     * NON_ORACLE supports neither.
     */
    CDB, NON_CONTAINER, NON_ORACLE, PDB;

    boolean supportsContainerSwitch()
    {
      return CDB == this;
    }

    boolean supportsSchemaLookup()
    {
      return NON_CONTAINER == this || PDB == this;
    }

    /**
     * The CDB$ROOT test is null-safe because equalsIgnoreCase(null) returns false. This method
     * never returns NON_ORACLE.
     */
    static OracleConnectionType type(String containerName)
    {
      if ("CDB$ROOT".equalsIgnoreCase(containerName))
      {
        return CDB;
      }
      if (containerName == null)
      {
        return NON_CONTAINER;
      }
      return PDB;
    }
  }

  /**
   * Compared against the database session user read in descriptor().
   */
  static final String ORDS_PUBLIC_USER = "ORDS_PUBLIC_USER";
  static final String APEX_LISTENER = "APEX_LISTENER";

  static
  {
    // Type OTHER with no container or schema, metadata lookup off and container switching
    // disabled.
    NON_ORACLE = new ConnectionDescriptor(ConnectionType.OTHER, OracleConnectionType.NON_ORACLE, null, null, false, true);
  }
}
