package unnamed;

import android.os.SystemClock;

import com.dalleto.app.vpn.DalletoVpnService;

import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * One health check of the running tunnel: the core fetches url through the outbound of the
 * server in use. A pass records the delay as the current latency; a failure leaves its reason
 * in probeError.
 */
public final class ProbeCall implements Callable<Boolean> {
    private final int timeout;
    private final DalletoVpnService service;
    private final String url;

    public ProbeCall(int timeout, DalletoVpnService service, String url) {
        this.timeout = timeout;
        this.service = service;
        this.url = url;
    }

    @Override
    public Boolean call() {
        String server = service.server;
        Map<String, String> targets = service.balancerTargets;
        String outbound = server != null ? targets.get(server) : null;
        if (outbound == null) {
            service.probeError = "сервер не запущен";
            return false;
        }
        long started = SystemClock.elapsedRealtime();
        JSONObject result;
        try {
            JSONObject request = new JSONObject().put("outboundTag", outbound)
                    .put("timeout", Math.max(1, (timeout + 999) / 1000)).put("url", url);
            result = ProxyProbeConfig.callXray("pingRunning", request);
        } catch (Throwable e) {
            service.probeError = "сервер не ответил";
            return false;
        }
        long delay = result.optLong("delay", -1L);
        DalletoVpnService.lastLatency = delay > 0L ? delay : Math.max(1L, SystemClock.elapsedRealtime() - started);
        return true;
    }
}
