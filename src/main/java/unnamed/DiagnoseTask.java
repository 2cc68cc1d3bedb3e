/*
 * Both constructors store the same three values. Only the order of the Promise and module
 * parameters differs, and that order sets the diagnose flag that invoke uses to choose the job.
 */
package unnamed;

import com.dalleto.app.vpn.DalletoVpnModule;
import com.facebook.react.bridge.Promise;

import kotlin.jvm.functions.Function0;

/** DalletoVpnModule's quickProbe and diagnose jobs; the constructor's argument order tells them apart. */
public final class DiagnoseTask implements Function0 {
    private final String serversJson;
    private final Promise promise;
    private final DalletoVpnModule module;
    private final boolean diagnose;

    /**
     * The order (servers, promise, module) selects quickProbe.
     */
    public DiagnoseTask(final String serversJson, final Promise promise, final DalletoVpnModule module) {
        this.serversJson = serversJson;
        this.promise = promise;
        this.module = module;
        this.diagnose = false;
    }

    /**
     * The order (servers, module, promise) selects diagnose. Swapping the last two arguments at a
     * call site silently changes which job runs.
     */
    public DiagnoseTask(final String serversJson, final DalletoVpnModule module, final Promise promise) {
        this.serversJson = serversJson;
        this.promise = promise;
        this.module = module;
        this.diagnose = true;
    }

    @Override
    public Object invoke() {
        if (this.diagnose) {
            return DalletoVpnModule.runDiagnose(this.serversJson, this.promise, this.module);
        }
        return DalletoVpnModule.runQuickProbe(this.serversJson, this.promise, this.module);
    }
}
