/*
 * Wraps one of two DalletoVpnModule background jobs as a Kotlin Function0. The job can then run
 * later with nothing but the React promise it must settle.
 */
package unnamed;

import com.dalleto.app.vpn.DalletoVpnModule;
import com.facebook.react.bridge.Promise;

import kotlin.jvm.functions.Function0;

/** Background jobs of DalletoVpnModule that take only the promise. */
public final class SpeedCancelTask implements Function0 {
    private final Promise promise;
    private final int tag;

    public SpeedCancelTask(final Promise promise, final int tag) {
        this.promise = promise;
        this.tag = tag;
    }

    @Override
    public Object invoke() {
        // Tag 0 selects the speed-test cancel, and any other tag runs the direct-IP job.
        if (this.tag == 0) {
            return DalletoVpnModule.runCancelSpeed(this.promise);
        }
        return DalletoVpnModule.runDirectIp(this.promise);
    }
}
