package unnamed;

import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;

/** List helpers (Kotlin's listOf, zip, distinct, ...); the rest comes from CollectionUtils. */
public class ListUtils extends CollectionUtils {
    ListUtils() {
    }

    public static <T> List<T> listOf(final T element) {
        return CollectionsKt.listOf(element);
    }

    public static <T> List<T> of(final T element) {
        return listOf(element);
    }

    public static <T> ArrayList<List<T>> chunks(final Iterable<? extends T> items) {
        return inBatches(items);
    }

    /** Pairs (receiver[i], other[i]) as ValuePair, as long as the shorter list (receiver last). */
    public static ArrayList<ValuePair> zip(final Iterable<?> other, final Iterable<?> receiver) {
        final List<Pair<Object, Object>> zipped = CollectionsKt.zip(receiver, other);
        final ArrayList<ValuePair> pairs = new ArrayList<>(zipped.size());
        for (final Pair<Object, Object> pair : zipped) {
            pairs.add(new ValuePair(pair.getFirst(), pair.getSecond()));
        }
        return pairs;
    }

    public static <T> List<T> distinct(final Iterable<? extends T> items) {
        return CollectionsKt.distinct(items);
    }

    public static <T> List<T> filterNotNull(final Iterable<? extends T> items) {
        return CollectionsKt.filterNotNull(items);
    }

    public static <T extends Comparable<? super T>> List<T> sorted(final Iterable<? extends T> items) {
        return CollectionsKt.sorted(items);
    }
}
