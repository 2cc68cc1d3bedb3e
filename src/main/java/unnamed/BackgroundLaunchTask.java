/*
 * Holds the arguments of either a launch or a route save and passes the same five values to
 * runLaunch or runSaveRoute when invoked.
 */
package unnamed;

import com.dalleto.app.vpn.DalletoVpnModule;
import com.facebook.react.bridge.Promise;

import kotlin.jvm.functions.Function0;

/** DalletoVpnModule's launch (tag 0) and saveRoute (tag 1) jobs. */
public final class BackgroundLaunchTask implements Function0 {
    private final DalletoVpnModule module;
    private final String route;
    private final String pool;
    private final String options;
    private final Promise promise;
    private final int tag;

    public BackgroundLaunchTask(final DalletoVpnModule module, final String route, final String pool,
                                final String options, final Promise promise, final int tag) {
        this.module = module;
        this.route = route;
        this.pool = pool;
        this.options = options;
        this.promise = promise;
        this.tag = tag;
    }

    @Override
    public Object invoke() {
        // Only tag 0 launches; every other tag, including unknown ones, runs saveRoute.
        if (this.tag == 0) {
            return DalletoVpnModule.runLaunch(this.module, this.route, this.pool, this.options, this.promise);
        }
        return DalletoVpnModule.runSaveRoute(this.module, this.route, this.pool, this.options, this.promise);
    }
}
