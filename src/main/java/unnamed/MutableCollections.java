package unnamed;

import java.util.Collection;

import kotlin.collections.CollectionsKt;

/** Kotlin's MutableCollection.addAll(Iterable). CollectionAppend is another name. */
public class MutableCollections {
    MutableCollections() {
    }

    public static <T> boolean addAll(final Collection<? super T> target, final Iterable<? extends T> items) {
        return CollectionsKt.addAll(target, items);
    }
}
