/*
 * Immutable pair made only through the pair factory. Equality and hash use both values, compared
 * null-safely, so pairs can serve as map or set keys.
 */
package oracle.dbtools.common.util;

import java.util.Objects;

/**
 * Two values, compared by value.
 */
public final class Pair<A, B> {

  private final A first;

  private final B second;

  private Pair(A first, B second) {
    this.first = first;
    this.second = second;
  }

  public static <A, B> Pair<A, B> pair(A first, B second) {
    return new Pair<>(first, second);
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof Pair)) {
      return false;
    }
    Pair<?, ?> other = (Pair<?, ?>) obj;
    // Type parameters are erased, so only the two values decide equality.
    return Objects.equals(first, other.first) && Objects.equals(second, other.second);
  }

  @Override
  public int hashCode() {
    return Objects.hash(first, second);
  }

  @Override
  public String toString() {
    // For example, pair("a", null) prints (a, null).
    return "(" + first + ", " + second + ")";
  }
}
