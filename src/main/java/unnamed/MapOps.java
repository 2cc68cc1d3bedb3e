package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.collections.MapsKt;

/** Kotlin's map helpers. MapSizing is another name. */
public class MapOps {
    MapOps() {
    }

    /** A LinkedHashMap of the pairs, in order (a later key wins). */
    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> mapOf(final Pair... pairs) {
        final LinkedHashMap<K, V> map = new LinkedHashMap<>(mapCapacity(pairs.length));
        for (final Pair pair : pairs) {
            map.put((K) pair.first, (V) pair.second);
        }
        return map;
    }

    public static <K, V> Map<K, V> toMap(final Map<? extends K, ? extends V> map) {
        return MapsKt.toMap(map);
    }

    public static int mapCapacity(final int expectedSize) {
        return MapsKt.mapCapacity(expectedSize);
    }
}
