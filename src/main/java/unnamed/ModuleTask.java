/*
 * Background job that takes the module and the promise. Tag 0 lists apps and tag 1 stops.
 */
package unnamed;

import com.dalleto.app.vpn.DalletoVpnModule;
import com.facebook.react.bridge.Promise;

import kotlin.jvm.functions.Function0;

/** Background jobs of DalletoVpnModule that take the module and the promise. */
public final class ModuleTask implements Function0 {
    private final DalletoVpnModule module;
    private final Promise promise;
    private final int tag;

    public ModuleTask(final DalletoVpnModule module, final Promise promise, final int tag) {
        this.module = module;
        this.promise = promise;
        this.tag = tag;
    }

    @Override
    public Object invoke() {
        switch (this.tag) {
            case 0:
                return DalletoVpnModule.runApps(this.module, this.promise);
            case 1:
                return DalletoVpnModule.runStop(this.module, this.promise);
            // Every other tag, including an unknown one, runs updateGeo.
            default:
                return DalletoVpnModule.runUpdateGeo(this.module, this.promise);
        }
    }
}
