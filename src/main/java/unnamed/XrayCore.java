package unnamed;

import java.util.List;

import kotlin.jvm.functions.Function1;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The service's names for the core calls that ProxyProbeConfig makes.
 */
public final class XrayCore {
    private XrayCore() {
    }

    public static void cancelJobs(String group) {
        ProxyProbeConfig.cancelSpeedTest(group);
    }

    public static JSONObject call(String method, JSONObject payload) throws JSONException {
        return ProxyProbeConfig.callXray(method, payload);
    }

    public static List regionRoutes(BuildParams options, Function1 regionList) {
        return ProxyProbeConfig.resolveDnsIps(options, regionList);
    }

    public static CoreConfig buildConfig(List servers, int tunFd, BuildParams options, String assetDir, Function1 regionList,
            Integer dnsProxyPort) {
        return ProxyProbeConfig.buildConfig(servers, tunFd, options, assetDir, regionList, dnsProxyPort);
    }
}
