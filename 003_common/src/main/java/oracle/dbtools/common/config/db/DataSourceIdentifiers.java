package oracle.dbtools.common.config.db;

import javax.inject.Inject;

import oracle.dbtools.common.functions.CheckedSupplier;
import oracle.dbtools.common.functions.MaybeValid;
import oracle.dbtools.common.timing.TimingClock;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * A component to manage the validity of the pool identifiers requested.
 *
 */
@Provides
public class DataSourceIdentifiers {

  @Inject
  public DataSourceIdentifiers(Iterable<DataSourceValidity> validators, TimingClock clock) {
    this.validators = validators;
    this.clock = clock;
  }

  /**
   * Retrieves the provided pool identifier. The call will be put on cache and the used validators may simply return
   * the expired validity earlier.
   *
   * @see DataSourceValidity#validity(DataSourceIdentifier)
   *
   * @param id the identifier of the pool whose validity must be checked
   * @return the valid identifier (may differ from the provided one) or the invalid reason
   */
  public MaybeValid<DataSourceIdentifier> validity(DataSourceIdentifier id) {
    // Validators are asked in iteration order, and the first non-null answer decides. An invalid
    // answer is thrown as its error. If no validator answers, the result is null.
    CheckedSupplier<DataSourceIdentifier> loader = () -> {
      try {
        // Validators always see the pool identifier derived from id, not id itself.
        DataSourceIdentifier poolKey = id.poolIdentifier();
        for (DataSourceValidity validator : validators) {
          MaybeValid<DataSourceIdentifier> validity = validator.validity(poolKey);
          if (validity != null) {
            if (validity.isValid()) {
              return validity.get();
            }
            throw (Exception) validity.error();
          }
        }
        return null;
      } catch (Throwable thrown) {
        // Rethrown unchanged, so the MaybeValid loader receives the validator's own error rather
        // than a wrapper.
        throw sneakyThrow(thrown);
      }
    };
    return MaybeValid.loader(clock, loader).load();
  }

  /**
   * Rethrows the provided throwable without requiring it to be declared.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast is erased, so the throwable leaves as-is. The return type only lets callers write
    // "throw sneakyThrow(...)".
    throw (T) thrown;
  }

  private final TimingClock clock;
  private final Iterable<DataSourceValidity> validators;

}
