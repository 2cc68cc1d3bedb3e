/*
 * Holds one fetchThrough request (servers JSON, URL, headers JSON and look) with its promise and
 * passes them to runFetchThrough.
 */
package unnamed;

import com.dalleto.app.vpn.DalletoVpnModule;
import com.facebook.react.bridge.Promise;

/** The thread body of DalletoVpnModule.fetchThrough(). */
public final class FetchThroughRunnable implements Runnable {
    private final String serversJson;
    private final Promise promise;
    private final String url;
    private final String headersJson;
    private final String look;

    public FetchThroughRunnable(final String serversJson, final Promise promise, final String url, final String headersJson,
                                final String look) {
        this.serversJson = serversJson;
        this.promise = promise;
        this.url = url;
        this.headersJson = headersJson;
        this.look = look;
    }

    @Override
    public void run() {
        // The order here must match runFetchThrough's parameters. Four of the five arguments are
        // Strings, so a mix-up would still compile.
        DalletoVpnModule.runFetchThrough(this.serversJson, this.promise, this.url, this.headersJson, this.look);
    }
}
