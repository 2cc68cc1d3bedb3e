// Stand-in for the platform installer's session (android.content.pm.PackageInstaller.Session; Robolectric's answers a
// commit at once, with no status): commit keeps the status receiver, and the installer answers later, when the host
// says how the install went (answer(), the host console's `!installer`). Writing the APK stays Robolectric's.
package host;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowPackageInstaller;

@Implements(PackageInstaller.Session.class)
public class ShadowInstallerSession extends ShadowPackageInstaller.ShadowSession {
    private static volatile IntentSender committed;

    @Resetter
    public static void reset() {
        committed = null;
    }

    @Implementation
    protected void commit(IntentSender statusReceiver) {
        committed = statusReceiver;
    }

    /**
     * The installer's answer to the last committed session, as the platform sends it: EXTRA_STATUS, and for
     * STATUS_PENDING_USER_ACTION the confirm screen's intent in EXTRA_INTENT. False when nothing was committed.
     */
    public static boolean answer(int status) throws IntentSender.SendIntentException {
        final IntentSender receiver = committed;
        if (receiver == null) {
            return false;
        }
        final Intent result = new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            result.putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL"));
        }
        receiver.sendIntent(RuntimeEnvironment.getApplication(), 0, result, null, null);
        return true;
    }
}
