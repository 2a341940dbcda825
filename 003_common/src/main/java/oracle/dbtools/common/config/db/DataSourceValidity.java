package oracle.dbtools.common.config.db;

import oracle.dbtools.common.functions.MaybeValid;

/**
 * Checks the pools of the identifiers it handles.
 */
public interface DataSourceValidity {

  /**
   * @return null for an identifier this validator does not handle, else the validity of the
   *         (possibly different) identifier to use
   */
  MaybeValid<DataSourceIdentifier> validity(DataSourceIdentifier id);
}
