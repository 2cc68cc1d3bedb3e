/*
 * Passes the promise and the args string to runFetchRoute; the tag argument is ignored.
 */
package unnamed;

import com.dalleto.app.vpn.DalletoVpnModule;
import com.facebook.react.bridge.Promise;

/** The thread body of DalletoVpnModule.fetchRoute(); it has a single tag. */
public final class FetchRouteTask implements Runnable {
    private final Promise promise;
    private final String args;

    public FetchRouteTask(final Promise promise, final String args, final int tag) {
        this.promise = promise;
        this.args = args;
    }

    @Override
    public void run() {
        DalletoVpnModule.runFetchRoute(this.promise, this.args);
    }
}
