/*
 * The caller sets the title, text and intent fields, plus the small icon and auto-cancel flag on
 * the notification field. build copies these into a platform Notification.Builder and passes the
 * channel id only from API 26. build passes the texts as set, so callers apply limitLength
 * themselves.
 */
package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

/** A notification being put together: fields set by the caller, then {@link #build()}. */
public final class NotificationBuilder {
    /**
     * The cap is in chars, as counted by CharSequence.length.
     */
    private static final int MAX_LENGTH = 5120;

    private final Context context;
    private final String channelId;
    /**
     * Of this object, build reads only icon and the FLAG_AUTO_CANCEL bit of flags.
     */
    public final Notification notification = new Notification();
    public CharSequence contentTitle;
    public CharSequence contentText;
    public PendingIntent contentIntent;

    public NotificationBuilder(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    public static CharSequence limitLength(CharSequence text) {
        // For example, a 6000-char text is cut to its first 5120 chars, while null or shorter text
        // is returned unchanged.
        if (text != null && text.length() > MAX_LENGTH) {
            return text.subSequence(0, MAX_LENGTH);
        }
        return text;
    }

    public Notification build() {
        // Below API 26 the channel id is not used, since the builder without it is taken.
        final Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, channelId) : new Notification.Builder(context);
        return builder
                .setSmallIcon(notification.icon)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setContentIntent(contentIntent)
                .setAutoCancel((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0)
                .build();
    }
}
