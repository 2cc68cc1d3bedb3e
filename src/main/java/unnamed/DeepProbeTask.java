/*
 * Captures the servers JSON, the look value and the promise, and forwards them to runDeepProbe
 * when invoked; the tag argument is ignored.
 */
package unnamed;

import com.dalleto.app.vpn.DalletoVpnModule;
import com.facebook.react.bridge.Promise;

import kotlin.jvm.functions.Function0;

/** DalletoVpnModule's deepProbe job; it has a single tag. */
public final class DeepProbeTask implements Function0 {
    private final String serversJson;
    private final String look;
    private final Promise promise;

    public DeepProbeTask(final String serversJson, final String look, final Promise promise, final int tag) {
        this.serversJson = serversJson;
        this.look = look;
        this.promise = promise;
    }

    @Override
    public Object invoke() {
        return DalletoVpnModule.runDeepProbe(this.serversJson, this.look, this.promise);
    }
}
