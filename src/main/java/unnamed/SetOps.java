package unnamed;

import java.util.Set;

import kotlin.collections.SetsKt;

/** Kotlin's Set.minus(Iterable). */
public final class SetOps {
    private SetOps() {
    }

    public static <T> Set<T> minus(final Set<? extends T> set, final Iterable<? extends T> items) {
        return SetsKt.minus(set, items);
    }
}
