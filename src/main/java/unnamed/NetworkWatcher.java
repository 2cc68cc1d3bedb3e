package unnamed;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.SystemClock;

import com.dalleto.app.vpn.DalletoVpnService;

/**
 * Keeps the service's map of usable (non-VPN) networks and lets it pick the best one.
 */
public final class NetworkWatcher extends ConnectivityManager.NetworkCallback {

    private final DalletoVpnService service;
    // The underlying network the service used last in session lastSession; a different one in the
    // same session is a real change (a new start begins without one).
    private Network last;
    private int lastSession;

    public NetworkWatcher(DalletoVpnService service) {
        this.service = service;
    }

    @Override
    public void onAvailable(Network network) {
        NetworkCapabilities capabilities = service.getSystemService(ConnectivityManager.class)
                .getNetworkCapabilities(network);
        synchronized (service.networks) {
            // A best-matching callback reports a new best network without losing the old one.
            if (service.hasBestMatchingCallback) {
                service.networks.clear();
            }
            service.networks.put(network, capabilities);
        }
        pick();
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        synchronized (service.networks) {
            service.networks.put(network, capabilities);
        }
        pick();
    }

    @Override
    public void onLost(Network network) {
        synchronized (service.networks) {
            service.networks.remove(network);
        }
        pick();
    }

    @Override
    public void onLinkPropertiesChanged(Network network, LinkProperties properties) {
        if (network.equals(service.network)) {
            service.updateDnsFallbacks(properties);
        }
    }

    private void pick() {
        DalletoVpnService.pickBestNetwork(service);
        Network now = service.network;
        if (now == null) {
            return;
        }
        int session = service.session.get();
        if (last != null && lastSession == session && !now.equals(last)) {
            // Results measured on the old network are dropped, and a survey and a sync follow.
            service.networkEpoch.incrementAndGet();
            long soon = SystemClock.elapsedRealtime() + 60000L;
            service.nextSurveyAt = soon;
            service.networkSyncAt = soon;
        }
        last = now;
        lastSession = session;
    }
}
