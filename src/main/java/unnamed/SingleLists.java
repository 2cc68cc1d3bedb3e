package unnamed;

import java.util.List;

import kotlin.collections.CollectionsKt;

/** Kotlin's listOfNotNull(element). */
public final class SingleLists {
    private SingleLists() {
    }

    public static <T> List<T> singleOrEmpty(final T element) {
        return CollectionsKt.listOfNotNull(element);
    }
}
