/*
 * Builds the notification channels used on API 26 and up: a low-importance channel under ID for
 * the service notification and a default-importance "updates" channel whose title the caller
 * supplies. builder() makes notifications posted to the ID channel.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/**
 * The service notification's channel (API 26 and up).
 */
public final class NotificationChannels {
    public static final String ID = "vpn";

    private NotificationChannels() {
    }

    public static void prepare() {
    }

    public static NotificationChannel channel() {
        return new NotificationChannel(ID, "VPN", NotificationManager.IMPORTANCE_LOW);
    }

    // The updater's channel.
    public static NotificationChannel updates(CharSequence title) {
        return new NotificationChannel("updates", title, NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static Notification.Builder builder(Context context) {
        return new Notification.Builder(context, ID);
    }
}
