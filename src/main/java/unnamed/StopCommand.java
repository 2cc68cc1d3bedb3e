/*
 * Defers a tunnel stop as a Kotlin Function0. When invoked, it calls stopVpn with the command
 * number and start id captured at construction and returns Unit.
 */
package unnamed;

import com.dalleto.app.vpn.DalletoVpnService;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class StopCommand implements Function0 {
    private final DalletoVpnService service;
    private final int startId;
    private final int command;

    public StopCommand(DalletoVpnService service, int startId, int command) {
        this.service = service;
        this.startId = startId;
        this.command = command;
    }

    @Override
    public Object invoke() {
        service.stopVpn(command, startId);
        return Unit.INSTANCE;
    }
}
