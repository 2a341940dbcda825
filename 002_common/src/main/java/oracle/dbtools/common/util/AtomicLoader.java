package oracle.dbtools.common.util;

import java.util.concurrent.Callable;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import oracle.dbtools.common.UnrecoverableException;

/**
 * Loads a value once, on first use, thread-safely. A failed load is retried on the next call.
 */
public class AtomicLoader<T> {

  private final Supplier<T> value;

  public AtomicLoader(Callable<T> loader) {
    value = Suppliers.memoize(() -> {
      try {
        return loader.call();
      }
      catch (Exception e) {
        throw UnrecoverableException.unrecoverable(e);
      }
    });
  }

  /**
   * @return the loaded value
   * @throws UnrecoverableException carrying the loader's failure as its cause
   */
  public T get() {
    return value.get();
  }
}
