/*
 * Chains comparators so that the first one giving a nonzero result decides the order. sort()
 * applies such a chain to a list.
 */
package gcd.bint.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MultiComparator<T> implements Comparator<T> {
    private final List<Comparator<? super T>> comparators;

    @SafeVarargs
    public MultiComparator(Comparator<? super T>... comparators) {
        // Arrays.asList wraps the varargs array, so the chain keeps the given order of
        // comparators.
        this(Arrays.asList(comparators));
    }

    public MultiComparator(List<Comparator<? super T>> comparators) {
        this.comparators = comparators;
    }

    @Override
    public int compare(T a, T b) {
        for (Comparator<? super T> comparator : comparators) {
            int result = comparator.compare(a, b);
            if (result != 0) {
                return result;
            }
        }
        // With no comparators, or a tie on every one, each pair is treated as equal.
        // Collections.sort is stable, so the original order of such elements is kept.
        return 0;
    }

    @SafeVarargs
    public static <T> void sort(List<T> list, Comparator<? super T>... comparators) {
        Collections.sort(list, new MultiComparator<>(comparators));
    }
}
