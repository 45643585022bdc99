package gcd.bint.util;

import java.io.Serializable;
import java.util.Comparator;

import java9.util.Objects;
import java9.util.function.Function;

public class AppComparator<T> implements Comparator<T> {

  private Comparator<? super T> comparator;

  public AppComparator<T> comparing(Comparator<? super T> other) {
    if (this.comparator == null) {
      this.comparator = other;
    }
    this.comparator = this.then(other);
    return this;
  }

  /**
   * Orders by a Comparable key. The extractor must not be null, and a null key throws on
   * compareTo.
   */
  public static <T, U extends Comparable<? super U>> Comparator<T> comparing(
      Function<? super T, ? extends U> keyExtractor) {
    Objects.requireNonNull(keyExtractor);
    return (Comparator<T> & Serializable)
        (c1, c2) -> keyExtractor.apply(c1).compareTo(keyExtractor.apply(c2));
  }

  /**
   * Tie-break: other is consulted only when the current comparator reports equality. The current
   * comparator is captured here, as the field is then replaced by the result.
   */
  private Comparator<T> then(Comparator<? super T> other) {
    java.util.Objects.requireNonNull(other);
    Comparator<? super T> first = comparator;
    return (Comparator<T> & Serializable) (c1, c2) -> {
      int res = first.compare(c1, c2);
      return (res != 0) ? res : other.compare(c1, c2);
    };
  }

  @Override
  public int compare(T o1, T o2) {
    return comparator == null ? 0 : comparator.compare(o1, o2);
  }
}
