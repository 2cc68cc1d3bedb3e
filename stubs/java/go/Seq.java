// Stand-in for gomobile's Java runtime (go.Seq), which ships with the native core's AAR and not on Maven.
// Only the members the bound classes in renreNo call. It loads no native library: the core itself is
// stood in by a Robolectric shadow of renreNo.RenreNo.
package go;

public final class Seq {
    private Seq() {}

    public interface Proxy {
        int incRefnum();
    }

    public static void touch() {}

    public static void incGoRef(int refnum, Proxy proxy) {
    }

    public static void trackGoRef(int refnum, Proxy proxy) {
    }
}
