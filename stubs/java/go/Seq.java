// Stand-in for gomobile's Java runtime (go.Seq), which ships with the native core's AAR and not on Maven.
// Only the members the bound classes in renreNo call. It loads no native library: the core itself is
// stood in by a Robolectric shadow of renreNo.RenreNo.
package go;

import java.util.IdentityHashMap;
import java.util.Map;

public final class Seq {
    private static final Map<Proxy, Integer> tracked = new IdentityHashMap<>();

    private Seq() {}

    public interface Proxy {
        int incRefnum();
    }

    public static void touch() {}

    public static synchronized void incGoRef(int refnum, Proxy proxy) {
        tracked.put(proxy, refnum);
    }

    public static synchronized void trackGoRef(int refnum, Proxy proxy) {
        tracked.put(proxy, refnum);
    }
}
