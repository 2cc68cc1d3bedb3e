package unnamed;

import kotlin.collections.CollectionsKt;

/** The size of a Collection, else 10 (a capacity hint). CollectionSizes is another name. */
public class CollectionSizeOps {
    CollectionSizeOps() {
    }

    public static int collectionSizeOrDefault(final Iterable<?> items) {
        return CollectionsKt.collectionSizeOrDefault(items, 10);
    }

    public static int sizeOrDefault(final Iterable<?> items) {
        return collectionSizeOrDefault(items);
    }
}
