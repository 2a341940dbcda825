package oracle.dbtools.common.functions;

import java.util.concurrent.Callable;

public final class Functions {

  private Functions() {
  }

  /**
   * Both Callable.call and CheckedSupplier.get throw Exception, so a method reference adapts one
   * to the other without wrapping.
   */
  public static <T> CheckedSupplier<T> checked(final Callable<T> callable) {
    return callable::call;
  }
}
