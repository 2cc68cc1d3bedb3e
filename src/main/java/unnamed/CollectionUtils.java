package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

/**
 * Kotlin's collection extension functions, receiver last where the callers put it last (take).
 * ListUtils extends this class.
 */
public class CollectionUtils {
    /** Size of the groups inBatches cuts a list into (the size was not kept). */
    public static final int BATCH_SIZE = 10;

    CollectionUtils() {
    }

    public static <T> T firstOrNull(final Iterable<? extends T> items) {
        return CollectionsKt.firstOrNull(items);
    }

    public static <T> List<T> take(final int n, final Iterable<? extends T> items) {
        return CollectionsKt.take(items, n);
    }

    public static <T> List<T> toList(final Iterable<? extends T> items) {
        return CollectionsKt.toList(items);
    }

    public static <T> Set<T> toSet(final Iterable<? extends T> items) {
        return CollectionsKt.toSet(items);
    }

    /** A mutable set that keeps the first-seen order. */
    public static <T> Set<T> toLinkedSet(final Iterable<? extends T> items) {
        return CollectionsKt.toMutableSet(items);
    }

    public static <T> List<T> plus(final Collection<? extends T> items, final Iterable<? extends T> more) {
        return CollectionsKt.plus(items, more);
    }

    public static <T> ArrayList<T> plusElement(final Collection<? extends T> items, final T element) {
        final ArrayList<T> result = new ArrayList<>(items.size() + 1);
        result.addAll(items);
        result.add(element);
        return result;
    }

    public static <T> List<T> sortedWith(final Iterable<? extends T> items, final Comparator<? super T> comparator) {
        return CollectionsKt.sortedWith(items, comparator);
    }

    /** Consecutive groups of BATCH_SIZE items, the last one shorter. */
    public static <T> ArrayList<List<T>> inBatches(final Iterable<? extends T> items) {
        return new ArrayList<>(CollectionsKt.chunked(items, BATCH_SIZE));
    }

    /** joinToString with separator, prefix, postfix (null = "") and transform; no limit. */
    public static <T> String joinToString(final Iterable<? extends T> items, final CharSequence separator,
            final CharSequence prefix, final CharSequence postfix, final Function1 transform,
            final int defaults) {
        return CollectionsKt.joinToString(items, separator, prefix == null ? "" : prefix,
                postfix == null ? "" : postfix, -1, "...", transform);
    }

    public static <T> String join(final Iterable<? extends T> items, final CharSequence separator,
            final CharSequence prefix, final CharSequence postfix, final Function1 transform,
            final int defaults) {
        return joinToString(items, separator, prefix, postfix, transform, defaults);
    }
}
