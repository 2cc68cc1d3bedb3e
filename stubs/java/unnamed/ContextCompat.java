package unnamed;

import android.content.Context;

import java.util.concurrent.Executor;

/** Stand-in for androidx ContextCompat.getMainExecutor (API 28 and later). */
public final class ContextCompat {

    private ContextCompat() {
    }

    public static Executor getMainExecutor(Context context) {
        return context.getMainExecutor();
    }
}
