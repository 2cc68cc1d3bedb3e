package unnamed;

import com.dalleto.app.vpn.DalletoVpnModule;

import java.net.Socket;

import kotlin.jvm.functions.Function1;

/** Tags 3 and 13: a byte as two hex digits; tag 14: protects a socket from the tunnel. */
public final class StringJoiner implements Function1 {
    private final int tag;

    public StringJoiner(final int tag) {
        this.tag = tag;
    }

    @Override
    public Object invoke(final Object value) {
        if (this.tag == 14) {
            return DalletoVpnModule.protectSocket((Socket) value);
        }
        return DalletoVpnModule.formatHexByte((Byte) value);
    }
}
