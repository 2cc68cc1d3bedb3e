/*
 * Settles a scanner task's promise on both unsuccessful outcomes by handing the same promise to
 * DalletoVpnModule. A cancellation goes to onScanCanceled, and a failure goes to onScanFailed
 * along with its exception.
 */
package unnamed;

import com.dalleto.app.vpn.DalletoVpnModule;
import com.facebook.react.bridge.Promise;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;

/** Settles a scan's promise when the scanner is closed or fails. */
public final class TaskFailureListener implements OnCanceledListener, OnFailureListener {
    private final Promise promise;

    public TaskFailureListener(final Promise promise) {
        this.promise = promise;
    }

    @Override
    public void onCanceled() {
        DalletoVpnModule.onScanCanceled(this.promise);
    }

    @Override
    public void onFailure(final Exception error) {
        DalletoVpnModule.onScanFailed(this.promise, error);
    }
}
