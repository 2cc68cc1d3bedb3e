/*
 * Applies one start request to the VPN service. It parses the options JSON and publishes the
 * options under optionsLock. It then publishes the pool and route under routeLock and finally
 * calls start with the captured start id, command and token. Both lock sections finish before
 * start runs, so start reads options, pool and route that this request has already set.
 */
package unnamed;

import com.dalleto.app.vpn.DalletoVpnService;

import java.util.HashSet;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Starts the tunnel with the given route, pool and options. Tag 0 comes from a START intent,
 * tag 1 from the launch stored in preferences.
 */
public final class StartCommand implements Function0 {
    private final DalletoVpnService service;
    private final List<String> route;
    private final List<String> pool;
    private final String optionsJson;
    private final int token;
    private final int startId;
    private final int command;
    private final int tag;

    public StartCommand(DalletoVpnService service, List<String> route, List<String> pool, String optionsJson, int token,
            int startId, int command, int tag) {
        this.service = service;
        this.route = route;
        this.pool = pool;
        this.optionsJson = optionsJson;
        this.token = token;
        this.startId = startId;
        this.command = command;
        this.tag = tag;
    }

    @Override
    public Object invoke() {
        VpnOptions parsed = OptionsParser.parse(optionsJson);
        synchronized (service.optionsLock) {
            service.options = parsed;
        }
        synchronized (service.routeLock) {
            // The sets are compared, so order and duplicates are ignored. A reordered pool such as
            // [a, b] after [b, a] keeps the same generation, and only a change in membership bumps
            // it.
            if (!new HashSet<>(pool).equals(new HashSet<>(service.pool))) {
                service.poolGeneration.incrementAndGet();
            }
            // Pool and route are swapped together under the same lock, so a reader holding
            // routeLock never sees the new pool paired with the old route.
            service.pool = pool;
            service.route = route;
        }
        service.start(startId, command, token);
        return Unit.INSTANCE;
    }
}
