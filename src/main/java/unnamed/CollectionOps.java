package unnamed;

import java.util.List;

import kotlin.collections.CollectionsKt;

/** Kotlin's listOf(vararg) and the index overflow check of forEachIndexed loops. */
public final class CollectionOps {
    private CollectionOps() {
    }

    @SafeVarargs
    public static <T> List<T> listOf(final T... elements) {
        return CollectionsKt.listOf(elements);
    }

    public static void throwIndexOverflow() {
        CollectionsKt.throwIndexOverflow();
    }
}
