package unnamed;

import kotlin.jvm.internal.Intrinsics;

/** Null-safe equals (Kotlin's ==). AuthFlags extends it. */
public class Equality {
    Equality() {
    }

    public static boolean areEqual(final Object first, final Object second) {
        return Intrinsics.areEqual(first, second);
    }

    public static boolean same(final Object first, final Object second) {
        return areEqual(first, second);
    }
}
