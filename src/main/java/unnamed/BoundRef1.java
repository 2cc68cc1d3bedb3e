/*
 * A one-argument function reference bound to a DalletoVpnService. Tag 5 calls bindToNetwork with a
 * DatagramSocket, and every other tag calls the static regionList with the receiver and a String.
 */
package unnamed;

import com.dalleto.app.vpn.DalletoVpnService;

import java.net.DatagramSocket;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

/**
 * A bound reference to a one-argument service method. Tags 2, 3 and 4: regionList; tag 5:
 * bindToNetwork.
 */
public final class BoundRef1 extends FunctionReferenceImpl implements Function1 {
    private final int tag;

    public BoundRef1(int arity, Object receiver, Class<?> owner, String name, String signature, int flags, int unused,
            int tag) {
        super(arity, receiver, owner, name, signature, flags);
        this.tag = tag;
    }

    @Override
    public Object invoke(Object arg) {
        DalletoVpnService service = (DalletoVpnService) this.receiver;
        // Any tag but 5 goes to regionList, so arg must be a String there or the cast throws.
        if (tag == 5) {
            return service.bindToNetwork((DatagramSocket) arg);
        }
        return DalletoVpnService.regionList(service, (String) arg);
    }
}
