package oracle.dbtools.common.config.db;

import java.util.Objects;

import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.pools.SchemaType;

/**
 * Identifies a pool, and optionally the schema, container and service used through it.
 */
public final class DataSourceIdentifier {

  private DataSourceIdentifier(final Builder b) {
    this.pool = b.pool;
    this.poolType = b.poolType;
    this.schema = b.schema;
    this.password = b.password;
    this.schemaType = b.schemaType;
    this.container = b.container;
    this.service = b.service;
  }

  public static Builder builder(final String pool) {
    return new Builder().pool(pool);
  }

  /**
   * The identifier of the pool itself: the pool, its type and service, without schema, password,
   * schema type or container.
   */
  public DataSourceIdentifier poolIdentifier() {
    return new Builder().pool(pool).poolType(poolType).service(service).build();
  }

  /**
   * A builder that starts from a copy of this identifier.
   */
  public Builder modify() {
    final Builder b = new Builder().pool(pool).poolType(poolType).schema(schema, password).service(service);
    b.schemaType = schemaType;
    b.container = container;
    return b;
  }

  public String pool() {
    return pool;
  }

  public PoolType poolType() {
    return poolType;
  }

  public String schema() {
    return schema;
  }

  public String password() {
    return password;
  }

  public SchemaType schemaType() {
    return schemaType;
  }

  public String container() {
    return container;
  }

  public String service() {
    return service;
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof DataSourceIdentifier)) {
      return false;
    }
    final DataSourceIdentifier o = (DataSourceIdentifier) obj;
    return Objects.equals(pool, o.pool) && poolType == o.poolType && Objects.equals(schema, o.schema)
        && Objects.equals(password, o.password) && schemaType == o.schemaType && Objects.equals(container, o.container)
        && Objects.equals(service, o.service);
  }

  @Override
  public int hashCode() {
    return Objects.hash(pool, poolType, schema, password, schemaType, container, service);
  }

  /**
   * The pool and its non-null parts, e.g. {@code apex|ORDS_PUBLIC_USER|schema=HR}. Never the password.
   */
  @Override
  public String toString() {
    final StringBuilder b = new StringBuilder(String.valueOf(pool));
    if (poolType != null) {
      b.append('|').append(poolType);
    }
    part(b, "service", service);
    part(b, "container", container);
    part(b, "schema", schema);
    part(b, "schemaType", schemaType);
    return b.toString();
  }

  private static void part(final StringBuilder b, final String name, final Object value) {
    if (value != null) {
      b.append('|').append(name).append('=').append(value);
    }
  }

  /**
   * A mutable builder; build() takes its state at that moment. The pool type starts as the one of a
   * plain {@code <pool>.xml} file.
   */
  public static class Builder {

    public Builder() {
    }

    public Builder pool(final String pool) {
      this.pool = pool;
      return this;
    }

    public Builder poolType(final PoolType poolType) {
      this.poolType = poolType;
      return this;
    }

    /**
     * Sets the schema and drops any password given for the previous one.
     */
    public Builder schema(final String schema) {
      return schema(schema, null);
    }

    public Builder schema(final String username, final String password) {
      this.schema = username;
      this.password = password;
      return this;
    }

    public Builder schemaType(final SchemaType schemaType) {
      this.schemaType = schemaType;
      return this;
    }

    public Builder container(final String container) {
      this.container = container;
      return this;
    }

    public Builder service(final String service) {
      this.service = service;
      return this;
    }

    public DataSourceIdentifier build() {
      return new DataSourceIdentifier(this);
    }

    private String pool;
    private PoolType poolType = PoolType.ORDS_PUBLIC_USER;
    private String schema;
    private String password;
    private SchemaType schemaType;
    private String container;
    private String service;
  }

  private final String pool;
  private final PoolType poolType;
  private final String schema;
  private final String password;
  private final SchemaType schemaType;
  private final String container;
  private final String service;
}
