/*
 * At startup, asks every enumerator for its pool identifiers and checks each one through
 * DataSourceIdentifiers.validity. Invalid pools are logged as warnings and valid ones at fine
 * level. If no enumerator yields any identifier, it logs that no pools are configured. Shutdown
 * does nothing.
 */
package oracle.dbtools.common.config.db;

import javax.inject.Inject;

import oracle.dbtools.common.functions.MaybeValid;
import oracle.dbtools.plugin.api.Lifecycle;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Validates the configured pools at startup and logs the ones that are invalid.
 *
 */
@Provides
@Priority(Integer.MAX_VALUE - 3)
class DataSourceValidation implements Lifecycle {

  @Inject
  public DataSourceValidation(Log log, Iterable<DataSourceEnumerator> dataSourceEnumerators,
      DataSourceIdentifiers dataSourceIdentifiers) {
    this.log = log;
    this.dataSourceEnumerators = dataSourceEnumerators;
    this.dataSourceIdentifiers = dataSourceIdentifiers;
  }

  @Override
  public void shutdown() {
    // do nothing
  }

  @Override
  public void startup() {
    // Set as soon as any identifier appears, whether or not that identifier turns out to be valid.
    boolean configured = false;
    for (DataSourceEnumerator enumerator : dataSourceEnumerators) {
      for (DataSourceIdentifier poolKey : enumerator.dataSourceIdentifiers()) {
        configured = true;
        MaybeValid<DataSourceIdentifier> validity = dataSourceIdentifiers.validity(poolKey);
        // A null result is reported as invalid, but without a reason.
        if (validity == null) {
          log.warning("The pool named:" + poolKey + " is invalid and will be ignored");
        } else if (validity.validity().isNotValid()) {
          log.warning(
              "The pool named: " + poolKey + " is invalid and will be ignored: " + validity.error().getMessage());
          // The full error is logged only at fine level; the warning carries only its message.
          log.fine(validity.error());
        } else {
          if (validity.validity().isNotValid()) {
            log.warning(
                "The pool named: " + poolKey + " is invalid and will be ignored: " + validity.error().getMessage());
            log.fine(validity.error());
          } else {
            log.fine("The pool named: " + poolKey + " is valid");
          }
        }
      }
    }
    // Reached with false only when every enumerator returned an empty iterable.
    if (!configured) {
      log.info("No pools configured yet");
    }
  }

  private final Iterable<DataSourceEnumerator> dataSourceEnumerators;
  private final DataSourceIdentifiers dataSourceIdentifiers;
  private final Log log;
}
