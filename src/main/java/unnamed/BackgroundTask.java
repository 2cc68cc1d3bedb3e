/*
 * Passes a Function0 and its promise to runBackgroundTask; the tag argument is accepted but not
 * stored.
 */
package unnamed;

import com.dalleto.app.vpn.DalletoVpnModule;
import com.facebook.react.bridge.Promise;

import kotlin.jvm.functions.Function0;

/** The thread body of DalletoVpnModule.background(); it has a single tag. */
public final class BackgroundTask implements Runnable {
    private final Function0 task;
    private final Promise promise;

    public BackgroundTask(final Function0 task, final Promise promise, final int tag) {
        this.task = task;
        this.promise = promise;
    }

    @Override
    public void run() {
        DalletoVpnModule.runBackgroundTask(this.task, this.promise);
    }
}
