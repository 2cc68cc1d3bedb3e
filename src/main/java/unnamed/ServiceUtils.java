package unnamed;

import com.dalleto.app.vpn.DalletoVpnService;

import java.util.List;

public final class ServiceUtils {
    private ServiceUtils() {
    }

    /**
     * Recovery goes on only for the current session and while there is a network to recover on.
     */
    public static boolean isActive(Recovery recovery) {
        DalletoVpnService service = recovery.service;
        return service.isActive() && service.network != null;
    }

    /**
     * The hosts that answer an urgent ping batch, fastest first (ProxyProbeConfig.rankReachable);
     * the ranking's number is the batch's timeout in seconds.
     */
    public static List<String> rank(Recovery recovery, List<String> hosts, RankingTimeout ranking) {
        return ProxyProbeConfig.rankReachable(hosts, ranking.seconds, DalletoVpnService.probeOptions(recovery.service));
    }
}
