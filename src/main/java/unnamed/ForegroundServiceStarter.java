package unnamed;

import android.content.Context;
import android.content.Intent;

public final class ForegroundServiceStarter {
    private ForegroundServiceStarter() {
    }

    public static void start(Context context, Intent intent) {
        context.startForegroundService(intent);
    }

    public static void startForegroundService(Context context, Intent intent) {
        start(context, intent);
    }
}
