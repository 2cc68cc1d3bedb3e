/*
 * A Kotlin function reference bound to a DalletoVpnService whose invoke calls networkResolvers on
 * the receiver whatever the tag.
 */
package unnamed;

import com.dalleto.app.vpn.DalletoVpnService;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

/**
 * A bound reference to a no-argument service method. Tag 1: networkResolvers.
 */
public final class BoundRef0 extends FunctionReferenceImpl implements Function0 {
    private final int tag;

    public BoundRef0(int arity, Object receiver, Class<?> owner, String name, String signature, int flags, int unused,
            int tag) {
        // The parent keeps the arity, receiver, owner, name, signature and flags; the unused
        // argument is not passed on.
        super(arity, receiver, owner, name, signature, flags);
        this.tag = tag;
    }

    @Override
    public Object invoke() {
        return ((DalletoVpnService) this.receiver).networkResolvers();
    }
}
