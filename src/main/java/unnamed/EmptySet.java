package unnamed;

import java.util.Set;

import kotlin.collections.SetsKt;

/** The empty read-only set (Kotlin's emptySet()). */
public final class EmptySet {
    public static final Set INSTANCE = SetsKt.emptySet();

    private EmptySet() {
    }
}
