package unnamed;

import com.dalleto.app.vpn.DalletoVpnModule;

import org.json.JSONObject;

import java.util.concurrent.Callable;

/** One server's TCP connect time for DalletoVpnModule.quickProbe(); it has a single tag. */
public final class QuickProbeTask implements Callable<Long> {
    private final JSONObject server;

    public QuickProbeTask(final int tag, final JSONObject server) {
        this.server = server;
    }

    @Override
    public Long call() {
        return DalletoVpnModule.probeServer(this.server);
    }
}
