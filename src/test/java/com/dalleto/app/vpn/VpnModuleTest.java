package com.dalleto.app.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.biometrics.BiometricManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.dalleto.app.MainActivity;
import com.dalleto.app.MainApplication;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.runtime.ReactHostImpl;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowVpnService;

import host.HostRunner;
import host.HostUser;
import host.JsPromise;
import host.LocalProxy;
import host.ShadowRenreNo;
import host.TestTls;
import unnamed.SealKeyProvider;
import unnamed.VpnState;

/**
 * DalletoVpn's jobs, called as JavaScript calls them on the module the app's React host builds. The JDK's own TLS
 * serves the local download host, so Robolectric's Conscrypt provider stays out.
 */
@RunWith(HostRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class VpnModuleTest {

    /** Options with a health check every second, so the tunnel reports itself connected soon. */
    private static final String FAST_CHECKS = "{\"checkSeconds\":1}";

    private MainApplication app;
    private ReactHostImpl host;
    private DalletoVpnModule module;
    private LocalProxy proxy;
    private Network wifi;
    private ServiceController<DalletoVpnService> service;
    private int startId;

    @Before
    public void setUp() throws Exception {
        app = (MainApplication) RuntimeEnvironment.getApplication();
        host = (ReactHostImpl) app.getReactHost();
        host.start();
        module = module();
        proxy = new LocalProxy().reply("/generate_204", 204, "");
        // The service's rate and busy rules need an uptime of more than a few seconds, and no transfer left
        // stamped by an earlier test (the clock starts again, the app's statics stay).
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        DalletoVpnService.lastRequestAt = 0L;
        wifi = addWifi();
        HostUser.authenticates = true;
        HostUser.scanned = null;
        HostUser.scannerMissing = false;
    }

    @After
    public void tearDown() throws Exception {
        if (service != null) {
            VpnServiceTest.stop(service);
        }
        proxy.close();
    }

    private DalletoVpnModule module() {
        return (DalletoVpnModule) ((ReactApplicationContext) host.getCurrentReactContext()).nativeModules.get("DalletoVpn");
    }

    /** Waits for the promise while the device runs: the main looper and the services the app starts. */
    private JsPromise settle(JsPromise answer) throws Exception {
        final long deadline = System.currentTimeMillis() + 30_000;
        while (!answer.done.await(10, TimeUnit.MILLISECONDS)) {
            assertTrue("not settled", System.currentTimeMillis() < deadline);
            runDevice();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return answer;
    }

    private void runDevice() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null) {
                service = Robolectric.buildService(DalletoVpnService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    private static String array(String... items) {
        return new JSONArray(Arrays.asList(items)).toString();
    }

    private Activity activity() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The device's validated, unmetered Wi-Fi network, the active one. */
    private Network addWifi() {
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        Network wifi = VpnServiceTest.addWifi(manager);
        shadowOf(manager).setActiveNetworkInfo(manager.getNetworkInfo(wifi));
        return wifi;
    }

    /** Starts the tunnel with consent given, as start() does from JS, and waits until it is connected. */
    private void connect(String route, String pool) throws Exception {
        ShadowVpnService.setPrepareResult(null);
        JsPromise started = new JsPromise();
        module.start(route, pool, FAST_CHECKS, started);
        assertNull(settle(started).code);
        awaitConnected();
    }

    /** The system reports its network to the started service, which then connects. */
    private void awaitConnected() throws Exception {
        VpnServiceTest.reportNetwork(service.get(), wifi);
        VpnServiceTest.await("connected", () -> {
            runDevice();
            return DalletoVpnService.state == VpnState.CONNECTED;
        });
    }

    // No consent yet, so the consent screen opens; granted, the tunnel comes up; status shows it; stop takes it down.
    @Test
    public void startAsksConsentThenConnectsAndStopTurnsOff() throws Exception {
        Activity screen = activity();
        String a = proxy.link("a");
        JsPromise started = new JsPromise();
        module.start(array(a), array(a), FAST_CHECKS, started);
        ShadowActivity.IntentForResult consent = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(7301, consent.requestCode);
        ShadowVpnService.setPrepareResult(null);
        shadowOf(screen).receiveResult(consent.intent, Activity.RESULT_OK, null);
        assertNull(settle(started).code);
        awaitConnected();
        assertNotNull(ShadowRenreNo.runningConfig());
        JsPromise status = new JsPromise();
        module.status(status);
        JSONObject json = new JSONObject((String) settle(status).value);
        assertEquals("connected", json.getString("state"));
        assertEquals(a, json.getString("raw"));
        assertTrue(json.has("events"));

        JsPromise stopped = new JsPromise();
        module.stop(stopped);
        settle(stopped);
        assertEquals(VpnState.OFF, DalletoVpnService.state);
        assertNull(ShadowRenreNo.runningConfig());

        // Refused consent rejects and starts nothing.
        ShadowVpnService.setPrepareResult(new Intent());
        JsPromise refused = new JsPromise();
        module.start(array(a), array(a), "{}", refused);
        consent = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        assertEquals("vpn", settle(refused).code);
    }

    // On a running tunnel the active server leads the new route; the pool generation moves only when the set changes;
    // options that parse apply live and reconnect.
    @Test
    public void saveRouteSwapsTheRunningRoute() throws Exception {
        String a = proxy.link("a");
        String b = proxy.link("b");
        String c = proxy.link("c");
        connect(array(a), array(a, b));
        DalletoVpnService svc = DalletoVpnService.current;
        int generation = svc.poolGeneration.get();
        int reconnects = svc.reconnectCounter.get();

        JsPromise saved = new JsPromise();
        module.saveRoute(array(b), array(b, a), "{\"checkSeconds\":45}", saved);
        assertNull(settle(saved).code);
        assertEquals(Arrays.asList(a, b), svc.route);
        assertEquals(generation, svc.poolGeneration.get());
        assertEquals(45, svc.options.checkSeconds);
        assertEquals(reconnects + 1, svc.reconnectCounter.get());

        // Options that do not parse are ignored: the live ones stay and nothing reconnects.
        saved = new JsPromise();
        module.saveRoute(array(b), array(b, a), "{oops", saved);
        assertNull(settle(saved).code);
        assertEquals(45, svc.options.checkSeconds);
        assertEquals(reconnects + 1, svc.reconnectCounter.get());
        String stored = app.getSharedPreferences("dalleto.vpn", 0).getString("route", null);
        assertEquals(array(b), SealKeyProvider.INSTANCE.open(stored));

        saved = new JsPromise();
        module.saveRoute(array(b), array(b, c), null, saved);
        settle(saved);
        assertEquals(Arrays.asList(b), svc.route);
        assertEquals(generation + 1, svc.poolGeneration.get());
    }

    // Seal gives "sealed1:" text that open turns back; a damaged one rejects.
    @Test
    public void sealAndOpen() throws Exception {
        JsPromise sealed = new JsPromise();
        module.seal("route secret", sealed);
        String text = (String) settle(sealed).value;
        assertTrue(text.startsWith("sealed1:"));
        JsPromise opened = new JsPromise();
        module.open(text, opened);
        assertEquals("route secret", settle(opened).value);
        JsPromise broken = new JsPromise();
        module.open(text.substring(0, text.length() - 4), broken);
        assertEquals("vpn", settle(broken).code);
    }

    // The bases come from the download host; a short download is refused and the old bases stay.
    @Test
    public void updateGeoDownloadsAndKeepsOldBasesOnABadOne() throws Exception {
        SSLContext tls = TestTls.context(TestTls.keyStore("github.com"));
        final int[] size = {150_000};
        HttpsServer github = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        github.setHttpsConfigurator(new HttpsConfigurator(tls));
        github.createContext("/runetfreedom/russia-v2ray-rules-dat/releases/latest/download/", ex -> {
            ex.sendResponseHeaders(200, size[0]);
            ex.getResponseBody().write(new byte[size[0]]);
            ex.close();
        });
        github.start();
        SSLSocketFactory platform = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        try {
            JsPromise updated = new JsPromise();
            module.updateGeo(updated);
            JSONObject geo = new JSONObject((String) settle(updated).value);
            assertTrue(geo.getBoolean("ready"));
            assertEquals(300_000, geo.getLong("bytes"));

            size[0] = 500;
            JsPromise refused = new JsPromise();
            module.updateGeo(refused);
            assertEquals("vpn", settle(refused).code);
            JsPromise info = new JsPromise();
            module.geoInfo(info);
            assertEquals(300_000, new JSONObject((String) settle(info).value).getLong("bytes"));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(platform);
            github.stop(0);
        }
    }

    // Per-day bytes the service kept, newest first; the speed is 0 on the first call.
    @Test
    public void trafficAndStats() throws Exception {
        app.getSharedPreferences("dalleto.traffic", 0).edit().putLong(VpnUtilKt.trafficDayKey(1), 4096L).commit();
        JsPromise traffic = new JsPromise();
        module.traffic(2.7, traffic);
        JSONArray days = new JSONArray((String) settle(traffic).value);
        assertEquals(2, days.length());
        assertEquals(VpnUtilKt.trafficDayKey(0), "traffic." + days.getJSONObject(0).getString("day"));
        assertEquals(0L, days.getJSONObject(0).getLong("bytes"));
        assertEquals(4096L, days.getJSONObject(1).getLong("bytes"));
        JsPromise stats = new JsPromise();
        module.stats(stats);
        JSONObject speed = new JSONObject((String) settle(stats).value);
        assertEquals(0.0, speed.getDouble("downBps"), 0.0);
        assertEquals(0.0, speed.getDouble("upBps"), 0.0);
    }

    // The speed through a server, and a cancel that stops a running measurement.
    @Test
    public void speedProbeMeasuresAndCancelStopsIt() throws Exception {
        proxy.reply("/__down", 200, new byte[200_000], 0L);
        JsPromise speed = new JsPromise();
        module.speedProbe(proxy.link("a"), "{}", 300_000, speed);
        assertTrue(((Number) settle(speed).value).doubleValue() > 0);

        proxy.reply("/__down", 200, new byte[200_000], 20_000L);
        JsPromise slow = new JsPromise();
        module.speedProbe(proxy.link("a"), "{}", 300_000, slow);
        final long deadline = System.currentTimeMillis() + 10_000;
        while (proxy.count("/__down") < 2) {
            assertTrue("no measurement", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
        JsPromise cancelled = new JsPromise();
        module.cancelSpeed(cancelled);
        settle(cancelled);
        assertEquals(0.0, ((Number) settle(slow).value).doubleValue(), 0.0);
        assertEquals(0, DalletoVpnService.activeTransfers.get());
    }

    // The echo host's answer, outside the tunnel.
    @Test
    public void directIpAsksTheEchoHost() throws Exception {
        HttpServer echo = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        echo.createContext("/", ex -> {
            byte[] body = "198.51.100.7\n".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        echo.start();
        try {
            JsPromise ip = new JsPromise();
            module.directIp(ip);
            assertEquals("198.51.100.7", settle(ip).value);
        } finally {
            echo.stop(0);
        }
    }

    // TCP connect time per server; a closed port gives null.
    @Test
    public void quickProbeTimesEachServer() throws Exception {
        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        JsPromise probe = new JsPromise();
        module.quickProbe("[{\"id\":\"a\",\"host\":\"localhost\",\"port\":" + proxy.port() + "},"
                + "{\"id\":\"b\",\"host\":\"localhost\",\"port\":" + closed + "}]", probe);
        JSONArray result = new JSONArray((String) settle(probe).value);
        assertEquals("a", result.getJSONObject(0).getString("serverId"));
        assertTrue(result.getJSONObject(0).get("latencyMs") instanceof Number);
        assertTrue(result.getJSONObject(1).isNull("latencyMs"));
    }

    // Delay through each server via the core; a dead one is not ok.
    @Test
    public void deepProbeMeasuresThroughTheCore() throws Exception {
        LocalProxy dead = new LocalProxy();
        String deadLink = dead.link("dead");
        dead.close();
        JsPromise probe = new JsPromise();
        module.deepProbe("[{\"id\":\"a\",\"raw\":\"" + proxy.link("a") + "\"},{\"id\":\"b\",\"raw\":\"" + deadLink + "\"}]",
                "{}", probe);
        JSONArray result = new JSONArray((String) settle(probe).value);
        assertTrue(result.getJSONObject(0).getBoolean("ok"));
        assertFalse(result.getJSONObject(1).getBoolean("ok"));
        assertEquals(0L, result.getJSONObject(1).getLong("latencyMs"));
    }

    // Reachability at home (a mapped home site answers) and abroad (none does), live servers, the request.
    @Test
    public void diagnoseReportsWhatWorks() throws Exception {
        LocalProxy dead = new LocalProxy();
        int deadPort = dead.port();
        dead.close();
        try (ServerSocket home = new ServerSocket(443, 50, InetAddress.getLoopbackAddress())) {
            JsPromise report = new JsPromise();
            module.diagnose("[{\"host\":\"localhost\",\"port\":" + proxy.port() + ",\"raw\":\"" + proxy.link("a") + "\"},"
                    + "{\"host\":\"localhost\",\"port\":" + deadPort + ",\"raw\":\"" + proxy.link("b") + "\"}]", report);
            JSONObject json = new JSONObject((String) settle(report).value);
            assertTrue(json.getBoolean("network"));
            assertTrue(json.getBoolean("russia"));
            assertFalse(json.getBoolean("abroad"));
            assertEquals(1, json.getInt("serversAlive"));
            assertEquals(2, json.getInt("serversTotal"));
            assertTrue(json.getBoolean("request"));
            assertTrue(json.isNull("fragmentHelps"));
        }
    }

    // A URL through the first working server, and a direct request; bad input rejects "network".
    @Test
    public void fetchThroughAndFetchRoute() throws Exception {
        proxy.reply("/list", 200, "servers");
        JsPromise through = new JsPromise();
        module.fetchThrough(array(proxy.link("a")), "https://example.com/list", "{\"X-App\":\"1\"}", "{}", through);
        JSONObject data = new JSONObject((String) settle(through).value);
        assertEquals("servers", data.getString("body"));
        assertEquals("1", proxy.seen.get(proxy.seen.size() - 1).headers.getFirst("X-App"));

        JsPromise direct = new JsPromise();
        module.fetchRoute("{\"url\":\"http://localhost:" + proxy.port() + "/list\",\"method\":\"GET\"}", direct);
        JSONObject reply = new JSONObject((String) settle(direct).value);
        assertEquals(200, reply.getInt("status"));
        assertEquals("servers", reply.getString("body"));

        JsPromise bad = new JsPromise();
        module.fetchThrough("not json", "https://example.com/list", "{}", "{}", bad);
        assertEquals("network", settle(bad).message);
    }

    // Launchable apps of other packages, one per package, sorted by label.
    @Test
    public void appsListsLaunchableAppsByLabel() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (String[] entry : new String[][]{{"org.b", "beta"}, {"org.a", "Alpha"}, {"org.a", "Alpha"}}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = entry[0];
            info.activityInfo.name = entry[0] + ".Main";
            info.nonLocalizedLabel = entry[1];
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, info);
        }
        JsPromise apps = new JsPromise();
        module.apps(apps);
        JSONArray list = new JSONArray((String) settle(apps).value);
        assertEquals(2, list.length());
        assertEquals("org.a", list.getJSONObject(0).getString("id"));
        assertEquals("beta", list.getJSONObject(1).getString("label"));
    }

    // No secure lock passes at once; otherwise the prompt decides.
    @Test
    public void authenticateFollowsThePrompt() throws Exception {
        activity();
        JsPromise open = new JsPromise();
        module.authenticate(open);
        assertEquals(Boolean.TRUE, settle(open).value);
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        JsPromise passed = new JsPromise();
        module.authenticate(passed);
        assertEquals(Boolean.TRUE, settle(passed).value);
        HostUser.authenticates = false;
        JsPromise cancelled = new JsPromise();
        module.authenticate(cancelled);
        assertEquals(Boolean.FALSE, settle(cancelled).value);
    }

    // A saved look shows in the constants; reloadApp rebuilds the modules.
    @Test
    public void saveLookShowsInConstantsAfterReload() throws Exception {
        assertEquals("dark", module.getConstants().get("theme"));
        JsPromise saved = new JsPromise();
        module.saveLook("light", "en", saved);
        settle(saved);
        JsPromise reloaded = new JsPromise();
        module.reloadApp(reloaded);
        settle(reloaded);
        final long deadline = System.currentTimeMillis() + 10_000;
        while (module() == module && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            host.bgExecutor.submit(() -> { }).get();
        }
        assertNotSame(module, module());
        assertEquals("light", module().getConstants().get("theme"));
        assertEquals("en", module().getConstants().get("language"));
    }

    // Clipboard, country signals, network kind and key, and the log note.
    @Test
    public void deviceSignals() throws Exception {
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        clipboard.setPrimaryClip(ClipData.newPlainText("", "vless://x"));
        JsPromise clip = new JsPromise();
        module.clipboard(clip);
        assertEquals("vless://x", settle(clip).value);
        module.clearClipboard(new JsPromise());
        JsPromise empty = new JsPromise();
        module.clipboard(empty);
        assertEquals("", settle(empty).value);

        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkCountryIso("ru");
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("kz");
        JsPromise country = new JsPromise();
        module.countrySignals(country);
        JSONObject signals = new JSONObject((String) settle(country).value);
        assertEquals("ru", signals.getString("network"));
        assertEquals("kz", signals.getString("sim"));

        JsPromise network = new JsPromise();
        module.network(network);
        JsPromise key = new JsPromise();
        module.networkKey(key);
        assertEquals("wifi", settle(network).value);
        assertEquals("wifi", settle(key).value);
        JsPromise note = new JsPromise();
        module.note("hello", note);
        assertNull(settle(note).code);
    }

    // A scanned code, a closed scanner, no scanner; a picked file's text, and no screen.
    @Test
    public void scanQrAndPickFile() throws Exception {
        HostUser.scanned = "vless://code";
        JsPromise scanned = new JsPromise();
        module.scanQr(scanned);
        assertEquals("vless://code", settle(scanned).value);
        HostUser.scanned = null;
        JsPromise closed = new JsPromise();
        module.scanQr(closed);
        assertEquals("", settle(closed).value);
        HostUser.scannerMissing = true;
        JsPromise missing = new JsPromise();
        module.scanQr(missing);
        assertEquals("qr", settle(missing).code);

        JsPromise noScreen = new JsPromise();
        module.pickFile(noScreen);
        assertEquals("file", settle(noScreen).code);
        Activity screen = activity();
        Uri file = Uri.parse("content://docs/servers.txt");
        shadowOf(app.getContentResolver()).registerInputStream(file,
                new ByteArrayInputStream("vless://picked".getBytes(StandardCharsets.UTF_8)));
        JsPromise picked = new JsPromise();
        module.pickFile(picked);
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(7302, picker.requestCode);
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals("vless://picked", settle(picked).value);
    }

    // The crash the app's handler wrote is read back, and cleared.
    @Test
    public void nativeCrashReadsWhatTheHandlerWrote() throws Exception {
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("boom");
        }, "worker");
        crashing.start();
        crashing.join();
        JsPromise crash = new JsPromise();
        module.nativeCrash(crash);
        JSONObject written = new JSONObject((String) settle(crash).value);
        assertEquals("java.lang.IllegalStateException", written.getString("error"));
        assertEquals("boom", written.getString("message"));
        assertEquals("worker", written.getString("thread"));
        module.clearNativeCrash(new JsPromise());
        JsPromise none = new JsPromise();
        module.nativeCrash(none);
        assertEquals("", settle(none).value);
    }

    // A positive time schedules the 6-hour sync job and is kept for the service; 0 cancels the job.
    @Test
    public void setNextSyncSchedulesAndCancels() throws Exception {
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        module.setNextSync(1_700_000_000_000.0, new JsPromise());
        JobInfo job = scheduler.getPendingJob(7301);
        assertEquals(21_600_000L, job.getIntervalMillis());
        assertEquals(1_700_000_000_000L, DalletoVpnService.nextSyncAt);
        module.setNextSync(0, new JsPromise());
        assertNull(scheduler.getPendingJob(7301));
    }
}
