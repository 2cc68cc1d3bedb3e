package unnamed;

import com.dalleto.app.vpn.DalletoVpnModule;
import com.facebook.react.bridge.Promise;

import kotlin.jvm.functions.Function0;

/** DalletoVpnModule's deepProbe job; it has a single tag. */
public final class DeepProbeTask implements Function0 {
    private final String serversJson;
    private final String route;
    private final Promise promise;

    public DeepProbeTask(final String serversJson, final String route, final Promise promise, final int tag) {
        this.serversJson = serversJson;
        this.route = route;
        this.promise = promise;
    }

    @Override
    public Object invoke() {
        return DalletoVpnModule.runDeepProbe(this.serversJson, this.route, this.promise);
    }
}
