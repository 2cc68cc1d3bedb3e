package unnamed;

import com.dalleto.app.vpn.DalletoVpnModule;
import com.facebook.react.bridge.Promise;

/** DalletoVpnModule's deepProbe job; it has a single tag. */
public final class DeepProbeTask implements ThrowingAction {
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
