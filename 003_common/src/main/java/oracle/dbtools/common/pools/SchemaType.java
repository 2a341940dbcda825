package oracle.dbtools.common.pools;

/**
 * What a schema is enabled for.
 */
public enum SchemaType {
  ORDS, ORDS_AND_APEX
}
