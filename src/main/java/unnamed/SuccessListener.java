package unnamed;

import com.dalleto.app.vpn.DalletoVpnModule;
import com.google.android.gms.tasks.OnSuccessListener;

/** Hands a successful scan to its callback; it has a single tag. */
public final class SuccessListener implements OnSuccessListener {
    private final PromiseCallback callback;

    public SuccessListener(final int tag, final PromiseCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess(final Object result) {
        DalletoVpnModule.deliverScan(this.callback, result);
    }
}
