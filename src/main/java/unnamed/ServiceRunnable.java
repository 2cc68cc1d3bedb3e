package unnamed;

import com.dalleto.app.vpn.DalletoVpnService;

/**
 * Tag 26: after the user revoked the VPN, stops the tunnel as the latest command.
 */
public final class ServiceRunnable implements Runnable {
    private final int tag;
    private final DalletoVpnService service;

    public ServiceRunnable(int tag, DalletoVpnService service) {
        this.tag = tag;
        this.service = service;
    }

    @Override
    public void run() {
        service.stopVpn(service.commandCounter.get(), null);
    }
}
