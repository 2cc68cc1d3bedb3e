/*
 * Drives DalletoUpdateModule's download, verify, install, clean, info and notification calls, with
 * Robolectric shadows for the package manager, installer, connectivity and notifications. One TLS
 * server is started per class. Each connection runs on its own thread: its headers are recorded in
 * seen, it is counted in requests, and it is answered by whatever Answer the static answer field
 * holds. setUp resets that answer to a full-file server with ETag "v1" and zeroes the count, and
 * tests swap in other answers to force the resume, rewrite, 416 and stall cases. Download helpers
 * first join the previous worker thread, and part() seeds a partial file with an optional etag
 * sidecar.
 */
package com.dalleto.app.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.dalleto.app.vpn.DalletoVpnService;
import com.facebook.react.bridge.ReactApplicationContext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowVpnService;

import host.JsPromise;
import host.ShadowInstallerSession;
import host.TestTls;
import unnamed.UpdateHelper;
import unnamed.VpnState;

/** DalletoUpdate's jobs, downloads against a local HTTPS server whose certificate the test trusts. */
@RunWith(host.HostRunner.class)
public class UpdateModuleTest {
    /**
     * The served file: 300,000 bytes filled once from a seeded Random, so every run serves the
     * same content, each response sending the tail from some offset.
     */
    private static final byte[] APK = new byte[300_000];
    private static ServerSocket server;
    /**
     * Volatile because the test thread replaces it while connection threads read it.
     */
    private static volatile Answer answer;
    // The last request's headers, and its target under ":path".
    private static volatile Map<String, String> seen;
    private static volatile int requests;

    private Application app;
    private DalletoUpdateModule module;
    private File dir;

    /**
     * Writes a whole response (status line, headers and body) straight to the connection, for the
     * parsed request map.
     */
    interface Answer {
        void send(Map<String, String> request, OutputStream out) throws Exception;
    }

    @BeforeClass
    public static void startServer() throws Exception {
        new Random(7).nextBytes(APK);
        File keys = TestTls.keyStore("localhost");
        SSLContext tls = TestTls.context(keys);
        // The app's client trusts the platform's store, which the test points at its own certificate.
        System.setProperty("javax.net.ssl.trustStore", keys.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        // Port 0 takes any free port, which tests read back with getLocalPort; binding to loopback
        // keeps the server off other interfaces.
        server = tls.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // Accepts until accept throws, which happens once stopServer closes the socket. A thread
        // per connection keeps a stalled answer from blocking the next download.
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> exchange(socket)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    // One request on one connection: an HTTP/1.1 server over TLS in a few lines.
    private static void exchange(Socket socket) {
        // try-with-resources closes the connection after a single exchange, matching the
        // Connection: close header that every response sends.
        try (socket) {
            InputStream in = socket.getInputStream();
            StringBuilder head = new StringBuilder();
            // Reading one byte at a time stops exactly at the blank line, and the cast maps each
            // byte as ISO-8859-1; the server never reads a body.
            while (head.indexOf("\r\n\r\n") < 0) {
                int c = in.read();
                if (c < 0) {
                    return;
                }
                head.append((char) c);
            }
            String[] lines = head.toString().split("\r\n");
            // Case-insensitive keys let answers find "Range" however the client spelled it.
            Map<String, String> request = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            // The request target is the second token, so "GET /dl/app.apk?build=2 HTTP/1.1" gives
            // "/dl/app.apk?build=2". The ":path" key cannot clash with a header, whose name ends
            // at its first colon.
            request.put(":path", lines[0].split(" ")[1]);
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                request.put(lines[i].substring(0, colon), lines[i].substring(colon + 1).trim());
            }
            // Recorded before the answer runs, so a test sees it even when the answer stalls or
            // the client leaves.
            seen = request;
            requests++;
            answer.send(request, socket.getOutputStream());
        } catch (Exception e) {
            // the client went away (cancel)
        }
    }

    private static void respond(OutputStream out, int status, int from, String... headers) throws IOException {
        // The reason phrase is just "-". The body is always APK from the given offset to the end,
        // so an offset of APK.length sends none.
        StringBuilder head = new StringBuilder("HTTP/1.1 " + status + " -\r\nConnection: close\r\n");
        for (String header : headers) {
            head.append(header).append("\r\n");
        }
        out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(APK, from, APK.length - from);
        out.flush();
    }

    @AfterClass
    public static void stopServer() throws IOException {
        // Closing the socket ends the acceptor loop; clearing the properties keeps the test trust
        // store from reaching later classes.
        server.close();
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        System.clearProperty("javax.net.ssl.trustStoreType");
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        module = new DalletoUpdateModule(new ReactApplicationContext(app));
        dir = UpdateHelper.updatesDir(app);
        answer = serve("\"v1\"");
        requests = 0;
    }

    // Serves APK with Range and If-Range, as a file server does.
    private static Answer serve(String etag) {
        return (request, out) -> {
            String range = request.get("Range");
            String ifRange = request.get("If-Range");
            // A range is honoured only when If-Range is absent or names this ETag. "bytes=70000-"
            // has six characters before the number and a trailing dash, so the substring gives
            // 70000. With If-Range "v0" against ETag "v2", the start is 0 and a full 200 follows.
            int from = range != null && (ifRange == null || ifRange.equals(etag))
                    ? Integer.parseInt(range.substring(6, range.length() - 1)) : 0;
            String length = "Content-Length: " + (APK.length - from);
            // For from = 70000 this answers 206 with Content-Range "bytes 70000-299999/300000" and
            // Content-Length 230000.
            if (from > 0) {
                respond(out, 206, from, "ETag: " + etag, length,
                        "Content-Range: bytes " + from + "-" + (APK.length - 1) + "/" + APK.length);
            } else {
                respond(out, 200, 0, "ETag: " + etag, length);
            }
        };
    }

    // A download worker gives the download slot back just after it settles its promise.
    private static void awaitWorker() throws InterruptedException {
        // Joining every live "dalleto-update" thread, rather than awaiting the earlier promise, is
        // what guarantees the slot is free before the next call.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("dalleto-update")) {
                t.join();
            }
        }
    }

    private JsPromise download(String url, long size, String extra) throws Exception {
        awaitWorker();
        JsPromise r = new JsPromise();
        module.download("{\"name\":\"app.apk\",\"size\":" + size + ",\"url\":\"" + url + "\"" + extra + "}", r);
        return r;
    }

    private JsPromise download() throws Exception {
        return download("https://localhost:" + server.getLocalPort() + "/app.apk", APK.length, "");
    }

    private JSONObject progress() throws Exception {
        JsPromise r = new JsPromise();
        module.progress(r);
        // The value is read without await, so progress settles its promise before returning.
        return new JSONObject((String) r.value);
    }

    private File part(int length, String etag) throws Exception {
        File part = new File(dir, "app.apk.part");
        // The part holds the first length bytes of APK; tests that need other content overwrite
        // the returned file.
        Files.write(part.toPath(), java.util.Arrays.copyOf(APK, length));
        if (etag != null) {
            Files.writeString(new File(dir, "app.apk.part.etag").toPath(), etag);
        }
        return part;
    }

    private void assertDownloaded(JsPromise r) throws Exception {
        // A finished download resolves to the final path, holds exactly APK and leaves no etag
        // sidecar behind.
        assertEquals(new File(dir, "app.apk").getPath(), r.await().value);
        assertArrayEquals(APK, Files.readAllBytes(new File(dir, "app.apk").toPath()));
        assertFalse(new File(dir, "app.apk.part.etag").exists());
    }

    @Test
    public void freshDownloadThroughFront() throws Exception {
        // The URL names another host, while connect sends the connection to the local server and
        // host sets the Host header. The server therefore sees that name and the URL's path and
        // query.
        assertDownloaded(download("https://updates.example/dl/app.apk?build=2", APK.length,
                ",\"connect\":\"localhost:" + server.getLocalPort() + "\",\"host\":\"updates.example\""));
        assertEquals("updates.example", seen.get("Host"));
        assertEquals("/dl/app.apk?build=2", seen.get(":path"));
        assertNull(seen.get("Range"));
        JSONObject p = progress();
        assertEquals("done", p.getString("state"));
        assertEquals(APK.length, p.getLong("bytes"));
        assertTrue(p.isNull("error"));
    }

    @Test
    public void resumesFromPartWithIfRange() throws Exception {
        // The sidecar ends in a newline, yet If-Range arrives as exactly "v1", so the stored etag
        // is trimmed before it is sent. The 70,000-byte part is resumed with Range bytes=70000-.
        part(70_000, "\"v1\"\n");
        assertDownloaded(download());
        assertEquals("bytes=70000-", seen.get("Range"));
        assertEquals("\"v1\"", seen.get("If-Range"));
    }

    @Test
    public void partLengthPicksTheStart() throws Exception {
        // As long as the file: finished without a request.
        part(APK.length, null);
        assertDownloaded(download());
        assertEquals(0, requests);
        // Longer than the file: thrown away, and the download starts over.
        new File(dir, "app.apk").delete();
        // part(0, null) only creates the file, which is then overwritten with 300,001 zero bytes,
        // one more than expected.
        Files.write(part(0, null).toPath(), new byte[APK.length + 1]);
        assertDownloaded(download());
        assertNull(seen.get("Range"));
    }

    @Test
    public void changedFileIsRewritten() throws Exception {
        // The part holds 70,000 zero bytes under ETag "v0" while the server now sends "v2".
        // If-Range fails and a full 200 follows, and matching APK proves the zeros were rewritten.
        Files.write(part(0, "\"v0\"").toPath(), new byte[70_000]);
        answer = serve("\"v2\"");
        assertDownloaded(download());
        assertEquals("\"v0\"", seen.get("If-Range"));
    }

    @Test
    public void answer416GoesToTheLengthCheck() throws Exception {
        File part = part(70_000, null);
        // The 416 reports a total equal to the part's 70,000 bytes, so the part counts as complete
        // and goes to the length check, which rejects it against the expected 300,000 with "size".
        // An offset of APK.length gives the empty body that Content-Length 0 promises.
        answer = (request, out) -> respond(out, 416, APK.length, "Content-Range: bytes */70000", "Content-Length: 0");
        assertEquals("size", download().await().code);
        assertEquals(70_000, part.length());
    }

    @Test
    public void wrongSizeFails() throws Exception {
        // The server sends 300,000 bytes against an expected 300,001, so the download fails with
        // "size".
        assertEquals("size", download("https://localhost:" + server.getLocalPort() + "/app.apk",
                APK.length + 1, "").await().code);
        JSONObject p = progress();
        assertEquals("error", p.getString("state"));
        assertEquals("size", p.getString("error"));
        assertFalse(new File(dir, "app.apk").exists());
    }

    @Test
    public void cancelStopsTheDownloadAndAnIdleCancelSpoilsNothing() throws Exception {
        CountDownLatch stalled = new CountDownLatch(1);
        // Sends the headers and the first 100,000 bytes, then holds the connection open for up to
        // 20 seconds, so the worker is mid-read when cancelled.
        answer = (request, out) -> {
            out.write(("HTTP/1.1 200 -\r\nContent-Length: " + APK.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(APK, 0, 100_000);
            out.flush();
            stalled.await(20, TimeUnit.SECONDS);
        };
        JsPromise r = download();
        // Polling until bytes move makes the cancel hit a running transfer, not one that has not
        // yet started.
        while (progress().getLong("bytes") == 0) {
            Thread.sleep(20);
        }
        module.cancel(new JsPromise());
        assertEquals("cancelled", r.await().code);
        stalled.countDown();
        awaitWorker();
        // A second cancel with nothing running; the next full download must still succeed,
        // whatever part the cancelled one left.
        module.cancel(new JsPromise());
        answer = serve("\"v1\"");
        assertDownloaded(download());
    }

    @Test
    public void cleanKeepsTheNamedFiles() throws Exception {
        String[] names = {"app.apk", "app.apk.part", "app.apk.part.etag", "old.apk", "old.apk.part"};
        for (String name : names) {
            Files.writeString(new File(dir, name).toPath(), name);
        }
        // Only the named file, its .part and its .part.etag survive; other names and their parts
        // are deleted.
        module.clean("app.apk", new JsPromise());
        assertEquals(List.of("app.apk", "app.apk.part", "app.apk.part.etag"),
                List.of(dir.list()).stream().sorted().toList());
    }

    @Test
    public void verifyChecksTheArchive() throws Exception {
        File apk = new File(dir, "app.apk");
        Files.write(apk.toPath(), APK);
        Signature old = new Signature(new byte[] {1, 2, 3});
        Signature rotated = new Signature(new byte[] {4, 5, 6});
        // Robolectric cannot check an APK's signing block, so the package manager is told what it holds.
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.setLongVersionCode(2);
        // Signed with a rotated key whose history holds the installed app's key.
        archive.signingInfo = new SigningInfo();
        shadowOf(archive.signingInfo).setSignatures(new Signature[] {rotated});
        shadowOf(archive.signingInfo).setPastSigningCertificates(new Signature[] {old, rotated});
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), archive);
        PackageInfo self = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        self.signingInfo = new SigningInfo();
        shadowOf(self.signingInfo).setSignatures(new Signature[] {old});
        String sha = UpdateHelper.hex(MessageDigest.getInstance("SHA-256").digest(APK));
        String args = ",\"path\":\"" + apk.getPath() + "\",\"size\":" + APK.length + ",\"package\":\"com.dalleto.app\"";

        JsPromise r = new JsPromise();
        // The digest is sent upper-case and still matches, so the comparison ignores case. Version
        // 2 equals the archive's, so the answer is "ok" and the file stays.
        module.verify("{\"sha256\":\"" + sha.toUpperCase() + "\",\"versionCode\":2" + args + "}", r);
        assertEquals("ok", r.await().value);
        assertTrue(apk.exists());
        r = new JsPromise();
        // Expecting version 3 against the archive's 2 resolves, rather than rejects, with
        // "version", and deletes the file.
        module.verify("{\"sha256\":\"" + sha + "\",\"versionCode\":3" + args + "}", r);
        assertEquals("version", r.await().value);
        assertFalse(apk.exists());
    }

    @Test
    public void installCommitsAndTheResultSetsTheState() throws Exception {
        File apk = new File(dir, "app.apk");
        Files.write(apk.toPath(), APK);
        // The tunnel is reported connected during the install, and afterwards the resume key is
        // found stored. The state is put back to OFF before any assertion, so a failure cannot
        // leave it set.
        DalletoVpnService.state = VpnState.CONNECTED;
        JsPromise r = new JsPromise();
        module.install(apk.getPath(), true, r);
        r.await();
        DalletoVpnService.state = VpnState.OFF;
        assertEquals(Boolean.TRUE, r.value);
        assertEquals("pending", DalletoUpdateModule.installState);
        SharedPreferences prefs = app.getSharedPreferences(DalletoUpdateModule.PREFS, 0);
        assertTrue(prefs.getBoolean(DalletoUpdateModule.KEY_RESUME, false));

        // The installer answers the committed session: the confirm screen first, then the outcome.
        assertTrue(ShadowInstallerSession.answer(PackageInstaller.STATUS_PENDING_USER_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", shadowOf(app).getNextStartedActivity().getAction());
        // The confirm screen keeps the state pending; success then moves it to idle.
        assertEquals("pending", DalletoUpdateModule.installState);
        ShadowInstallerSession.answer(PackageInstaller.STATUS_SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        r = new JsPromise();
        module.installState(r);
        assertEquals("idle", r.value);
        // The key is set again so the aborted outcome can be seen to clear it while the state
        // becomes "aborted".
        prefs.edit().putBoolean(DalletoUpdateModule.KEY_RESUME, true).commit();
        ShadowInstallerSession.answer(PackageInstaller.STATUS_FAILURE_ABORTED);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("aborted", DalletoUpdateModule.installState);
        assertFalse(prefs.contains(DalletoUpdateModule.KEY_RESUME));
    }

    @Test
    public void replacedPackageBringsTheTunnelBackOnlyWhenAsked() {
        // A null prepare result means VPN consent is already given, so only the resume key
        // decides.
        ShadowVpnService.setPrepareResult(null);
        app.getSharedPreferences("dalleto.vpn", 0).edit().putString("route", "sealed1:x").commit();
        SharedPreferences prefs = app.getSharedPreferences(DalletoUpdateModule.PREFS, 0);
        prefs.edit().putBoolean(DalletoUpdateModule.KEY_RESUME, false).commit();
        Intent replaced = new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName());
        assertEquals(UpdateReplacedReceiver.class.getName(),
                app.getPackageManager().queryBroadcastReceivers(replaced, 0).get(0).activityInfo.name);
        app.sendBroadcast(replaced);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        prefs.edit().putBoolean(DalletoUpdateModule.KEY_RESUME, true).commit();
        app.sendBroadcast(replaced);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DalletoVpnService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Starting the tunnel removes the key, so one replacement resumes it only once.
        assertFalse(prefs.contains(DalletoUpdateModule.KEY_RESUME));
    }

    @Test
    public void infoAndNetwork() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        JsPromise r = new JsPromise();
        module.info(r);
        JSONObject info = new JSONObject((String) r.value);
        assertEquals("com.dalleto.app", info.getString("package"));
        assertEquals(1, info.getLong("versionCode"));
        assertEquals("direct", info.getString("channel"));
        assertTrue(info.getBoolean("canInstall"));

        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).clearAllNetworks();
        network(cm, NetworkCapabilities.TRANSPORT_VPN, true);
        network(cm, NetworkCapabilities.TRANSPORT_CELLULAR, false);
        r = new JsPromise();
        module.network(r);
        JSONObject net = new JSONObject((String) r.value);
        assertTrue(net.getBoolean("online"));
        // metered is true although the VPN network is unmetered, so the answer is not taken from
        // the VPN network alone.
        assertTrue(net.getBoolean("metered"));
    }

    private static void network(ConnectivityManager cm, int transport, boolean unmetered) {
        // transport + 100 gives each transport its own network id: 104 for VPN and 100 for
        // cellular.
        Network network = org.robolectric.shadows.ShadowNetwork.newInstance(transport + 100);
        shadowOf(cm).addNetwork(network, org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, 0, 0, true, android.net.NetworkInfo.State.CONNECTED));
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (unmetered) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        }
        shadowOf(cm).setNetworkCapabilities(network, caps);
    }

    @Test
    public void notifyReadyAndInstallSettings() {
        JsPromise r = new JsPromise();
        module.notifyReady("Update ready", "Version 2", r);
        assertEquals(Boolean.TRUE, r.value);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Notification n = shadowOf(nm).getNotification(7301);
        assertEquals("updates", n.getChannelId());
        assertEquals("Update ready", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Version 2", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals("Update ready", nm.getNotificationChannel("updates").getName().toString());

        module.openInstallSettings(new JsPromise());
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.getAction());
        assertEquals("package:com.dalleto.app", settings.getDataString());
    }
}
