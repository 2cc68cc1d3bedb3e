/*
 * Runs on the main thread and chooses its work by tag. Tag 16 redraws a RingGaugeView, tag 24 ends
 * a sync job with "timeout", tag 25 reloads the app through the module, and any other tag does
 * nothing.
 */
package unnamed;

import com.dalleto.app.vpn.DalletoSyncJob;
import com.dalleto.app.vpn.DalletoVpnModule;

/** Main-thread jobs posted by several classes, told apart by the tag. */
public final class ModuleRunnable implements Runnable {
    private final int tag;
    private final Object target;

    public ModuleRunnable(final int tag, final Object target) {
        this.tag = tag;
        this.target = target;
    }

    @Override
    public void run() {
        // The target's runtime type must match its tag, or the cast throws.
        switch (this.tag) {
            case 16:
                ((RingGaugeView) this.target).invalidate();
                break;
            case 24:
                ((DalletoSyncJob) this.target).finishSync("timeout");
                break;
            case 25:
                DalletoVpnModule.runReloadApp((DalletoVpnModule) this.target);
                break;
            default:
                break;
        }
    }
}
