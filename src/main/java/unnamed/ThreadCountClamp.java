package unnamed;

import kotlin.ranges.RangesKt;

/** Kotlin's coerceIn: the value kept within min..max (throws when min > max). */
public final class ThreadCountClamp {
    private ThreadCountClamp() {
    }

    public static int coerceIn(final int value, final int min, final int max) {
        return RangesKt.coerceIn(value, min, max);
    }

    public static int clamp(final int value, final int min, final int max) {
        return coerceIn(value, min, max);
    }

    public static float clamp(final float value, final float min, final float max) {
        return RangesKt.coerceIn(value, min, max);
    }
}
