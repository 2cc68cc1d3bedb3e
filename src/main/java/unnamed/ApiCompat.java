package unnamed;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;
import android.net.VpnService;

/**
 * Calls that exist only on newer Android versions; callers check the version.
 */
public final class ApiCompat {
    private ApiCompat() {
    }

    // API 29: the tunnel counts as metered only when the network under it is.
    public static void applyBuilderDefaults(VpnService.Builder builder) {
        builder.setMetered(false);
    }

    // API 34: the foreground type must match the manifest's.
    public static void startInForeground(Service service, Notification notification) {
        service.startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
    }
}
