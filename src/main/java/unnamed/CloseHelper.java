package unnamed;

import java.io.Closeable;

import kotlin.io.CloseableKt;

/** Kotlin's use{} epilogue: closes, adding a close failure to cause when there is one. */
public final class CloseHelper {
    private CloseHelper() {
    }

    public static void closeFinally(final Closeable closeable, final Throwable cause) {
        CloseableKt.closeFinally(closeable, cause);
    }
}
