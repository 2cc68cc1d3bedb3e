package unnamed;

import java.util.List;

import kotlin.collections.ArraysKt;

/** Kotlin's array extension functions (receiver last for take). */
public final class ArrayListUtils {
    private ArrayListUtils() {
    }

    public static <T> List<T> asList(final T[] array) {
        return ArraysKt.asList(array);
    }

    public static byte[] concat(final byte[] first, final byte[] second) {
        return ArraysKt.plus(first, second);
    }

    public static List<Byte> take(final int n, final byte[] bytes) {
        return ArraysKt.take(bytes, n);
    }

    public static List<Byte> takeBytes(final int n, final byte[] bytes) {
        return take(n, bytes);
    }
}
