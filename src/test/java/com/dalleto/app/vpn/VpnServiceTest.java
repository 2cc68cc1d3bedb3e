/*
 * Runs DalletoVpnService end to end under Robolectric, sending START and STOP intents, a revoke
 * and a sticky restart as the system would, and waiting for the service's own threads to reach
 * each outcome. Each test starts the service with a route, pool, options and token, then hands it
 * the Wi-Fi network through its registered network callbacks, because it connects only after that.
 * LocalProxy instances serve the links in the route, answer set paths with set delays and bodies,
 * and count requests, while the host shadows record the tunnel, the running config and traffic.
 * Results are polled with await, and tearDown destroys every service built and joins its threads
 * before closing the proxies.
 */
package com.dalleto.app.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.PowerManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowVpnService;

import host.HostRunner;
import host.LocalProxy;
import host.ShadowRenreNo;
import host.ShadowUidTraffic;
import host.ShadowVpnServiceBuilder;
import unnamed.VpnState;

/** The service's jobs, driven by intents as the app, the tile and the system send them. */
@RunWith(HostRunner.class)
public class VpnServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every proxy and controller a test makes is kept here, so tearDown can release them even when
     * an assertion fails.
     */
    private final List<LocalProxy> proxies = new ArrayList<>();
    private final List<ServiceController<DalletoVpnService>> controllers = new ArrayList<>();
    private Network wifi;

    @Before
    public void setUp() {
        // A null prepare result makes VpnService.prepare report that consent is already given, so
        // the start goes ahead.
        ShadowVpnService.setPrepareResult(null);
        // The service's rate and busy rules need an uptime of more than a few seconds.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        // The screen is reported on; the survey test waits for the service to stamp
        // interactiveSince from this.
        shadowOf(context.getSystemService(PowerManager.class)).setIsInteractive(true);
        wifi = addWifi(context.getSystemService(ConnectivityManager.class));
    }

    /** Adds the device's validated, unmetered Wi-Fi network. */
    static Network addWifi(ConnectivityManager manager) {
        Network wifi = ShadowNetwork.newInstance(77);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        ShadowNetworkCapabilities shadow = Shadow.extract(capabilities);
        shadow.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // These four capabilities make the network internet-capable, not a VPN, validated and
        // unmetered.
        for (int capability : new int[]{NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_NOT_VPN,
                NetworkCapabilities.NET_CAPABILITY_VALIDATED, NetworkCapabilities.NET_CAPABILITY_NOT_METERED}) {
            shadow.addCapability(capability);
        }
        // The network is registered both as a connected legacy Wi-Fi NetworkInfo and with the
        // capabilities above.
        shadowOf(manager).addNetwork(wifi, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(manager).setNetworkCapabilities(wifi, capabilities);
        return wifi;
    }

    @After
    public void tearDown() throws Exception {
        // Services go first, each with its threads joined, and only then are the proxies closed.
        for (ServiceController<DalletoVpnService> controller : controllers) {
            stop(controller);
        }
        for (LocalProxy proxy : proxies) {
            proxy.close();
        }
    }

    /** Destroys the service and waits for the threads it ran. */
    static void stop(ServiceController<DalletoVpnService> controller) throws InterruptedException {
        DalletoVpnService service = controller.get();
        // The threads are copied before destroy, so the join covers every worker and the watch
        // thread the service had started.
        List<Thread> threads = new ArrayList<>(service.workers);
        if (service.watchThread != null) {
            threads.add(service.watchThread);
        }
        controller.destroy();
        for (Thread thread : threads) {
            // Each join waits at most 20 s; a thread still alive after that is not reported.
            thread.join(20000L);
        }
    }

    @Test
    public void startConnectsThroughTheFirstServerWithSpares() throws Exception {
        LocalProxy first = proxy(0L);
        LocalProxy second = proxy(0L);
        // Both servers are in the route; token 11 is the key under which the launch result
        // appears.
        DalletoVpnService service = start(11, list(first.link("one"), second.link("two")), "[]", "{\"checkSeconds\":1}");
        await("launch reported", () -> DalletoVpnService.launchResults.containsKey(11));
        // 1 is the result of a launch that went ahead; the empty-route test sees 2.
        assertEquals(Integer.valueOf(1), DalletoVpnService.launchResults.get(11));
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // The service reaches CONNECTED only after it has been told about a network.
        reportNetwork(service, wifi);
        await("connected", () -> DalletoVpnService.state == VpnState.CONNECTED);

        assertNotNull(ShadowVpnServiceBuilder.lastTunnel());
        assertFalse(ShadowVpnServiceBuilder.isLastTunnelClosed());
        // The first link becomes the "proxy" outbound and the second becomes "spare-1".
        assertEquals(Arrays.asList("proxy", "spare-1"), serverTags(ShadowRenreNo.runningConfig()));
        assertTrue(first.count("/generate_204") > 0);
        // Only the active server was probed; the spare saw no /generate_204 request.
        assertEquals(0, second.count("/generate_204"));
        await("notification shows connected", () -> "Подключено".equals(notificationText(1)));
        // statusJson reports the state, the active raw link, an event log and a measured latency.
        JSONObject status = new JSONObject(VpnUtilKt.statusJson());
        assertEquals("connected", status.getString("state"));
        assertEquals(first.link("one"), status.getString("raw"));
        assertTrue(status.getJSONArray("events").length() > 0);
        assertTrue(status.getLong("latencyMs") > 0);
    }

    @Test
    public void watchdogMovesOnWhenTheServerCarriesNoTraffic() throws Exception {
        // Unlike the proxies from proxy(), this one has no reply set, so its links fail the check.
        LocalProxy dead = new LocalProxy();
        proxies.add(dead);
        LocalProxy good = proxy(0L);
        // Recovery reaches the servers first: the dead one listed before the live one is not tried.
        DalletoVpnService service = start(12, list(dead.link("dead"), dead.link("dead too"), good.link("good")), "[]",
                "{\"checkSeconds\":1}");
        reportNetwork(service, wifi);
        List<VpnState> seen = new ArrayList<>();
        // Records each state change once, so seen lists the states in the order they were entered.
        await("moved to the next server", () -> {
            VpnState state = DalletoVpnService.state;
            if (seen.isEmpty() || seen.get(seen.size() - 1) != state) {
                seen.add(state);
            }
            return state == VpnState.CONNECTED && good.link("good").equals(service.server);
        });
        assertTrue(seen.toString(), seen.indexOf(VpnState.RECOVERING) >= 0);
        // The core was started once and now points at the good server's balancer target, so the
        // move changed the target without a second run.
        assertEquals(service.balancerTargets.get(good.link("good")), ShadowRenreNo.runningTarget());
        assertEquals(1, ShadowRenreNo.runCount());
        JSONObject status = new JSONObject(VpnUtilKt.statusJson());
        // There was one switch in all, and the first dead link holds one failure.
        assertEquals(1, status.getInt("switches"));
        assertEquals(1, status.getJSONObject("failures").getInt(dead.link("dead")));
    }

    @Test
    public void regionDnsStartsTheLocalResolverWithTheShippedList() throws Exception {
        LocalProxy server = proxy(0L);
        DalletoVpnService service = start(16, list(server.link("s")), "[]",
                "{\"dnsDomains\":[\"gosuslugi.ru\",\"nalog.ru\"],\"expectIpsDomain\":\"ru\"}");
        reportNetwork(service, wifi);
        await("connected", () -> DalletoVpnService.state == VpnState.CONNECTED);
        // A local resolver was given a port, and the tunnel's only DNS server is the fixed address
        // the test expects.
        assertNotNull(service.dnsPort);
        assertEquals(Arrays.asList("10.111.222.2"), ShadowVpnServiceBuilder.last().dnsServers);
        // The first DNS server in the running config points at that port with the domains from the
        // options.
        JSONObject regional = ShadowRenreNo.runningConfig().getJSONObject("dns").getJSONArray("servers").getJSONObject(0);
        assertEquals(service.dnsPort.intValue(), regional.getInt("port"));
        assertEquals("[\"gosuslugi.ru\",\"nalog.ru\"]", regional.getJSONArray("domains").toString());
        // The first range of assets/regions/ru.txt.
        assertEquals("2.26.8.0/24", regional.getJSONArray("expectIPs").getString(0));
    }

    @Test
    public void stopEndsTheTunnel() throws Exception {
        DalletoVpnService service = connected(13);
        // STOP arrives as a second start command on the running service.
        controllers.get(0).withIntent(new Intent(context, DalletoVpnService.class).setAction("com.dalleto.app.STOP"))
                .startCommand(0, 2);
        assertStopped(service);
    }

    @Test
    public void revokeEndsTheTunnel() throws Exception {
        DalletoVpnService service = connected(14);
        // The system's revoke call must end the tunnel the same way STOP does.
        service.onRevoke();
        assertStopped(service);
    }

    @Test
    public void emptyRouteFailsTheLaunch() throws Exception {
        // An empty route array fails the launch: the result is 2, lastError is nonempty, the state
        // is OFF and no core config runs.
        DalletoVpnService service = start(15, "[]", "[]", "{}");
        await("launch reported", () -> DalletoVpnService.launchResults.containsKey(15));
        assertEquals(Integer.valueOf(2), DalletoVpnService.launchResults.get(15));
        await("stopped", () -> shadowOf(service).isForegroundStopped());
        assertEquals(VpnState.OFF, DalletoVpnService.state);
        assertTrue(DalletoVpnService.lastError != null && !DalletoVpnService.lastError.isEmpty());
        assertNull(ShadowRenreNo.runningConfig());
    }

    @Test
    public void stickyRestartStartsFromTheSealedLaunch() throws Exception {
        LocalProxy server = proxy(0L);
        start(16, list(server.link("saved")), "[]", "{\"checkSeconds\":2}");
        await("launch reported", () -> DalletoVpnService.launchResults.containsKey(16));
        // The route is saved in the dalleto.vpn prefs under a sealed1: prefix, not as the plain
        // JSON array.
        assertTrue(context.getSharedPreferences("dalleto.vpn", 0).getString("route", "").startsWith("sealed1:"));
        // Removed from controllers, so tearDown does not destroy this service a second time.
        ServiceController<DalletoVpnService> old = controllers.remove(0);
        old.destroy();
        await("stopped", () -> DalletoVpnService.state == VpnState.OFF);

        // The system restarts a sticky service without an intent.
        ServiceController<DalletoVpnService> restarted = Robolectric.buildService(DalletoVpnService.class, null);
        controllers.add(restarted);
        DalletoVpnService service = restarted.create().get();
        // A null intent, as after a sticky restart; the route, options and server must come from
        // the saved launch.
        service.onStartCommand(null, 0, 1);
        await("restarted", () -> service.running);
        assertEquals(list(server.link("saved")), new JSONArray(service.route).toString());
        assertEquals(2, service.options.checkSeconds);
        assertEquals(server.link("saved"), service.server);
    }

    @Test
    public void trafficLoopCountsTodaysBytes() throws Exception {
        DalletoVpnService service = connected(17);
        // The traffic loop runs on the worker named dalleto-rate.
        Thread counter = service.workers.stream().filter(t -> t.getName().equals("dalleto-rate")).findFirst().get();
        // Waiting until the loop sleeps means the bytes added next land after it has begun its
        // cycle.
        await("counter waiting", () -> counter.getState() == Thread.State.TIMED_WAITING);
        // Adds 600000 bytes to the first traffic counter and none to the second.
        ShadowUidTraffic.add(600000L, 0L);
        String key = VpnUtilKt.trafficDayKey(0);
        await("bytes counted", () -> context.getSharedPreferences("dalleto.traffic", 0).getLong(key, 0L) == 600000L);
        // 600000 divided by 375000 gives 1.6, the same scale formatMbps uses.
        await("speed shown", () -> notificationText(1).contains("↓ 1.6"));
    }

    @Test
    public void surveyMovesToAClearlyFasterPoolServer() throws Exception {
        LocalProxy slow = proxy(300L);
        LocalProxy fast = proxy(0L);
        // The slow server answers the probe after 300 ms and serves 100000 bytes after 1500 ms;
        // the fast one serves 3000000 bytes at once.
        slow.reply("/__down", 200, new byte[100000], 1500L);
        fast.reply("/__down", 200, new byte[3000000], 0L);
        String pool = list(slow.link("slow"), fast.link("fast"));
        // Only the slow server is in the route; the fast one appears in the pool alone.
        DalletoVpnService service = start(18, list(slow.link("slow")), pool,
                "{\"checkSeconds\":1,\"fasterSearch\":1,\"surveyNetworks\":\"auto\"}");
        reportNetwork(service, wifi);
        await("connected", () -> DalletoVpnService.state == VpnState.CONNECTED);
        await("screen-on mark", () -> service.interactiveSince > 0L);
        // The survey's interval and the minute after unlocking both pass on the device's clock.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(91));
        // Exactly one switch is expected, and it lands on the fast server.
        await("moved", () -> DalletoVpnService.switchCount == 1);
        assertEquals(fast.link("fast"), service.server);
        assertEquals(service.balancerTargets.get(fast.link("fast")), ShadowRenreNo.runningTarget());
        JSONArray measured = new JSONObject(VpnUtilKt.statusJson()).getJSONArray("measured");
        // Both servers were measured, and the second entry shows the higher speed.
        assertEquals(2, measured.length());
        assertTrue(measured.getJSONObject(1).getDouble("mbps") > measured.getJSONObject(0).getDouble("mbps"));
    }

    /**
     * Starts a single server with no delay and a one-second check, and returns once the service
     * reports CONNECTED.
     */
    private DalletoVpnService connected(int token) throws Exception {
        LocalProxy server = proxy(0L);
        DalletoVpnService service = start(token, list(server.link("s")), "[]", "{\"checkSeconds\":1}");
        reportNetwork(service, wifi);
        await("connected", () -> DalletoVpnService.state == VpnState.CONNECTED);
        return service;
    }

    /**
     * Checks every sign of a full stop: state OFF, tunnel closed, no running config, foreground
     * ended, notification removed and status "off".
     */
    private void assertStopped(DalletoVpnService service) throws Exception {
        await("off", () -> DalletoVpnService.state == VpnState.OFF);
        await("tunnel closed", ShadowVpnServiceBuilder::isLastTunnelClosed);
        assertNull(ShadowRenreNo.runningConfig());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
        assertEquals("off", new JSONObject(VpnUtilKt.statusJson()).getString("state"));
    }

    /**
     * The proxy answers /generate_204 with 204 and an empty body after delayMs, and is kept for
     * tearDown.
     */
    private LocalProxy proxy(long delayMs) throws Exception {
        LocalProxy proxy = new LocalProxy();
        proxy.reply("/generate_204", 204, new byte[0], delayMs);
        proxies.add(proxy);
        return proxy;
    }

    /**
     * Builds the START intent with its four extras and runs create, then startCommand with flags 0
     * and start id 1.
     */
    private DalletoVpnService start(int token, String route, String pool, String options) {
        Intent intent = new Intent(context, DalletoVpnService.class).setAction("com.dalleto.app.START")
                .putExtra("route", route).putExtra("pool", pool).putExtra("options", options).putExtra("token", token);
        ServiceController<DalletoVpnService> controller = Robolectric.buildService(DalletoVpnService.class, intent);
        controllers.add(controller);
        return controller.create().startCommand(0, 1).get();
    }

    /** The system reports its validated, unmetered Wi-Fi network to the service's callback. */
    static void reportNetwork(DalletoVpnService service, Network network) throws Exception {
        // The callbacks are read only once the service is running; each then gets onAvailable,
        // followed by onCapabilitiesChanged with the capabilities the manager holds.
        await("network callback", () -> service.running);
        ConnectivityManager manager = service.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            callback.onAvailable(network);
            callback.onCapabilitiesChanged(network, capabilities);
        }
    }

    /**
     * An unposted notification yields an empty string, so callers can compare or search without a
     * null check.
     */
    private String notificationText(int id) {
        Notification notification = shadowOf(context.getSystemService(NotificationManager.class)).getNotification(id);
        return notification == null ? "" : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /**
     * Keeps the outbound tags named proxy or starting with spare-, in config order, and drops the
     * rest.
     */
    private static List<String> serverTags(JSONObject config) throws Exception {
        List<String> tags = new ArrayList<>();
        JSONArray outbounds = config.getJSONArray("outbounds");
        for (int i = 0; i < outbounds.length(); i++) {
            String tag = outbounds.getJSONObject(i).optString("tag");
            if (tag.equals("proxy") || tag.startsWith("spare-")) {
                tags.add(tag);
            }
        }
        return tags;
    }

    /**
     * Joins the links into a JSON array string, the form the route and pool extras take.
     */
    private static String list(String... links) {
        return new JSONArray(Arrays.asList(links)).toString();
    }

    /**
     * Polls every 20 ms against System.nanoTime and fails the test once 45 s pass without the
     * condition holding.
     */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + 45_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                fail("timed out waiting: " + what);
            }
            Thread.sleep(20L);
        }
    }
}
