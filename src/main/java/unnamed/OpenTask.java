/*
 * Wraps one deferred module call as a Kotlin Function0. invoke() runs DalletoVpnModule.runOpen
 * when tag is 0 and runSeal for any other tag, passing the stored promise and text and returning
 * that method's result.
 */
package unnamed;

import com.dalleto.app.vpn.DalletoVpnModule;
import com.facebook.react.bridge.Promise;

import kotlin.jvm.functions.Function0;

/** DalletoVpnModule's open (tag 0) and seal (tag 1) jobs. */
public final class OpenTask implements Function0 {
    private final Promise promise;
    private final String text;
    private final int tag;

    public OpenTask(final Promise promise, final String text, final int tag) {
        this.promise = promise;
        this.text = text;
        this.tag = tag;
    }

    @Override
    public Object invoke() {
        if (this.tag == 0) {
            return DalletoVpnModule.runOpen(this.promise, this.text);
        }
        return DalletoVpnModule.runSeal(this.promise, this.text);
    }
}
