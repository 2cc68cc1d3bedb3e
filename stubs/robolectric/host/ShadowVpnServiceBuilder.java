// Stand-in for the device's tunnel (android.net.VpnService.Builder; Robolectric has no TUN device): records what
// the service asks for, and establish() hands out one end of a pipe as the tunnel's descriptor, or null while the
// user has not given VPN consent (Robolectric's ShadowVpnService.setPrepareResult with a non-null intent).
package host;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Records each Builder setting in public fields and keeps the last builder and tunnel in statics
 * that reset between tests; unlike the platform, the setters check no values, so an MTU of zero or
 * a malformed address or prefix length is stored rather than rejected.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    private static volatile ShadowVpnServiceBuilder last;
    private static volatile ParcelFileDescriptor lastTunnel;

    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public final List<String> allowedApps = new ArrayList<>();
    public final List<String> disallowedApps = new ArrayList<>();
    public volatile String session;
    public volatile int mtu;
    public volatile Boolean metered;
    @RealObject
    private VpnService.Builder builder;
    private VpnService service;

    @Resetter
    public static void reset() {
        last = null;
        lastTunnel = null;
    }

    /** The settings of the last builder made. */
    public static ShadowVpnServiceBuilder last() { return last; }

    /** The descriptor the last successful establish() returned. */
    public static ParcelFileDescriptor lastTunnel() { return lastTunnel; }

    public static boolean isLastTunnelClosed() {
        final ParcelFileDescriptor tunnel = lastTunnel;
        return tunnel == null || !tunnel.getFileDescriptor().valid();
    }

    @Implementation
    protected void __constructor__(VpnService service) {
        this.service = service;
        Shadow.invokeConstructor(VpnService.Builder.class, builder, ClassParameter.from(VpnService.class, service));
        last = this;
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        this.session = session;
        return builder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        this.mtu = mtu;
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        if (!disallowedApps.isEmpty()) {
            throw new UnsupportedOperationException("addDisallowedApplication already called");
        }
        service.getPackageManager().getPackageInfo(packageName, 0);
        allowedApps.add(packageName);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        if (!allowedApps.isEmpty()) {
            throw new UnsupportedOperationException("addAllowedApplication already called");
        }
        service.getPackageManager().getPackageInfo(packageName, 0);
        disallowedApps.add(packageName);
        return builder;
    }

    @Implementation
    protected VpnService.Builder setMetered(boolean isMetered) {
        metered = isMetered;
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        if (VpnService.prepare(service) != null) {
            return null;
        }
        // The platform hands back a TUN interface, but this returns the read end of a pipe whose
        // write end is already closed, so reads reach end of stream at once.
        final ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        pipe[1].close();
        lastTunnel = pipe[0];
        return pipe[0];
    }
}
