/*
 * One Function1 serving two jobs chosen by tag. With tag 9, target is a VpnService and invoke()
 * returns protect()'s boxed result for the given Socket. Any other tag treats target as a Promise
 * and hands the scanned Barcode to DalletoVpnModule.onBarcodeScanned.
 */
package unnamed;

import android.net.VpnService;

import com.dalleto.app.vpn.DalletoVpnModule;
import com.facebook.react.bridge.Promise;
import com.google.mlkit.vision.barcode.common.Barcode;

import java.net.Socket;

import kotlin.jvm.functions.Function1;

/** Tag 8: a scanned code settles the promise; tag 9: the service protects a socket from its tunnel. */
public final class PromiseCallback implements Function1<Object, Object> {
    private final int tag;
    private final Object target;

    public PromiseCallback(final int tag, final Object target) {
        this.tag = tag;
        this.target = target;
    }

    @Override
    public Object invoke(final Object value) {
        if (this.tag == 9) {
            return ((VpnService) this.target).protect((Socket) value);
        }
        return DalletoVpnModule.onBarcodeScanned((Promise) this.target, (Barcode) value);
    }
}
