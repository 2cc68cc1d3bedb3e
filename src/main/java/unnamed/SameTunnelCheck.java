package unnamed;

import com.dalleto.app.vpn.DalletoVpnService;

import java.util.Objects;

import kotlin.jvm.functions.Function0;

/**
 * True while the service still runs the server and the core config the watchdog saw when it
 * began its check.
 */
public final class SameTunnelCheck implements Function0<Boolean> {
    private final int generation;
    private final DalletoVpnService service;
    private final String server;

    public SameTunnelCheck(int generation, DalletoVpnService service, String server) {
        this.generation = generation;
        this.service = service;
        this.server = server;
    }

    @Override
    public Boolean invoke() {
        return Objects.equals(service.server, server) && service.configGeneration.get() == generation;
    }
}
