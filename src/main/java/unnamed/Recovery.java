package unnamed;

import com.dalleto.app.vpn.DalletoVpnService;

/**
 * recover()'s handle on the service: one attempt at moving the tunnel to a server.
 */
public final class Recovery {
    public final int tag;
    public final DalletoVpnService service;

    public Recovery(int tag, DalletoVpnService service) {
        this.tag = tag;
        this.service = service;
    }

    /**
     * False without trying once recovery may no longer go on.
     */
    public boolean tryServer(int timeout, String host) {
        return ServiceUtils.isActive(this) && service.switchTo(timeout, host);
    }
}
