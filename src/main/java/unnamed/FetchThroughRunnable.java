package unnamed;

import com.dalleto.app.vpn.DalletoVpnModule;
import com.facebook.react.bridge.Promise;

/** The thread body of DalletoVpnModule.fetchThrough(). */
public final class FetchThroughRunnable implements Runnable {
    private final String name;
    private final Promise promise;
    private final String url;
    private final String method;
    private final String headers;

    public FetchThroughRunnable(final String name, final Promise promise, final String url, final String method,
                                final String headers) {
        this.name = name;
        this.promise = promise;
        this.url = url;
        this.method = method;
        this.headers = headers;
    }

    @Override
    public void run() {
        DalletoVpnModule.runFetchThrough(this.name, this.promise, this.url, this.method, this.headers);
    }
}
