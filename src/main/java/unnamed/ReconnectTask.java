package unnamed;

import com.dalleto.app.vpn.DalletoVpnService;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Restarts the core on the current server once the network (tag 0) or the options (tag 1)
 * changed, since the core's connections belong to the old ones. Only the latest request runs; if
 * the server does not answer, the watchdog takes over.
 */
public final class ReconnectTask implements Function0 {
    private final int attempt;
    private final int tag;
    private final DalletoVpnService service;

    public ReconnectTask(int attempt, int tag, DalletoVpnService service) {
        this.attempt = attempt;
        this.tag = tag;
        this.service = service;
    }

    @Override
    public Object invoke() {
        DalletoVpnService svc = this.service;
        // A short settle time lets a burst of changes end in one restart.
        if (!svc.sleepInterruptibly(1000L) || attempt != svc.reconnectCounter.get()) {
            return Unit.INSTANCE;
        }
        String host = svc.server;
        if (host == null) {
            List<String> route = svc.route;
            if (route.isEmpty()) {
                return Unit.INSTANCE;
            }
            host = route.get(0);
        }
        svc.setState(VpnState.CHECKING);
        svc.busyCount.incrementAndGet();
        try {
            svc.switchTo(6000, host);
        } finally {
            svc.busyCount.decrementAndGet();
        }
        return Unit.INSTANCE;
    }
}
