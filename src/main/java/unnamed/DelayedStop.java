/*
 * Runnable that carries a start id. Kind 2 passes it to stopSelfNow on a DalletoBackgroundTask;
 * every other kind does nothing.
 */
package unnamed;

import com.dalleto.app.vpn.DalletoBackgroundTask;

/** Delayed jobs with a start id, told apart by the kind. */
public final class DelayedStop implements Runnable {
    private final int startId;
    private final int kind;
    private final Object target;

    public DelayedStop(final int startId, final int kind, final Object target) {
        this.startId = startId;
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 2:
                // For kind 2, the target must be a DalletoBackgroundTask, or the cast throws
                // ClassCastException.
                DalletoBackgroundTask.stopSelfNow((DalletoBackgroundTask) this.target, this.startId);
                break;
            default:
                break;
        }
    }
}
