package oracle.dbtools.common.util;

import java.util.Collection;
import java.util.Objects;

/**
 * Iterable helpers over this package's {@link Transform} and {@link Selector}.
 */
public final class Iterables {

  private Iterables() {
  }

  /**
   * Equal when both give equal elements in the same order.
   */
  public static boolean equals(Iterable<?> a, Iterable<?> b) {
    return com.google.common.collect.Iterables.elementsEqual(a, b);
  }

  /**
   * Consistent with {@link #equals(Iterable, Iterable)} (the rule of {@link java.util.List#hashCode()}).
   */
  public static int hashCode(Iterable<?> items) {
    int result = 1;
    for (Object item : items) {
      result = 31 * result + Objects.hashCode(item);
    }
    return result;
  }

  /**
   * A live view of each element transformed.
   */
  public static <F, T> Iterable<T> transform(Iterable<F> items, Transform<F, T> transform) {
    return com.google.common.collect.Iterables.transform(items, transform::apply);
  }

  /**
   * A live view of the elements the condition selects.
   */
  public static <T> Iterable<T> select(Iterable<T> items, Selector<T> condition) {
    return com.google.common.collect.Iterables.filter(items, condition::apply);
  }

  @SafeVarargs
  public static <T> Iterable<T> iterable(T... items) {
    return java.util.Arrays.asList(items);
  }

  public static <T> boolean add(Collection<T> target, Iterable<? extends T> items) {
    return com.google.common.collect.Iterables.addAll(target, items);
  }

  /**
   * @return the first element, or null when there is none
   */
  public static <T> T first(Iterable<T> items) {
    return com.google.common.collect.Iterables.getFirst(items, null);
  }
}
