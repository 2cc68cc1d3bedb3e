/*
 * Bridges the JavaScript side to the platform VPN service, network probes, app settings, biometric
 * prompt, clipboard, QR scanner, file picker, background sync job and string encryption. Slow
 * bridge calls hand a task to background(), which runs it on a new thread and turns any Exception
 * into a "vpn" rejection. Most tunnel work goes through static state on DalletoVpnService:
 * current, launchCounter, launchResults, lastError, activeTransfers, lastRequestAt and nextSyncAt.
 * Starting the tunnel runs start(), then the system consent screen if one is needed, then
 * launch(), which starts the service and polls launchResults for its token. The module instance
 * also keeps the previous traffic snapshot for stats(), and the promises and arguments that must
 * outlive an activity launched for a result.
 */
package com.dalleto.app.vpn;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.TrafficStats;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.facebook.react.ReactHost;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.runtime.ReactHostImpl;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;
import com.dalleto.app.MainApplication;
import com.dalleto.app.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.FragmentManager;
import unnamed.ProxyProbeConfig;
import unnamed.CryptoObjectUtils;
import unnamed.ProbeTask;
import unnamed.AuthenticatorUtils;
import unnamed.RegionProbe;
import unnamed.PromiseCallback;
import unnamed.ModuleRunnable;
import unnamed.FetchThroughRunnable;
import unnamed.ScanTask;
import unnamed.BiometricManager;
import unnamed.ViewModelProvider;
import unnamed.DeepProbeTask;
import unnamed.SealKeyProvider;
import unnamed.VpnOptions;
import unnamed.SuccessListener;
import unnamed.HandlerExecutor;
import unnamed.ShowPromptForAuthenticationRunnable;
import unnamed.BiometricFragment;
import unnamed.TaskFailureListener;
import unnamed.FragmentActivity;
import unnamed.Failure;
import unnamed.BackgroundLaunchTask;
import unnamed.ResultUtils;
import unnamed.ConfigParser;
import unnamed.DefaultInjector;
import unnamed.SpeedCancelTask;
import unnamed.ModuleTask;
import unnamed.ProbeOptionsParser;
import unnamed.StringJoiner;
import unnamed.ScheduledRunner;
import unnamed.EntryKeySelector;
import unnamed.PromptInfo;
import unnamed.RouteFormatter;
import unnamed.BackStackRecord;
import unnamed.OpenTask;
import unnamed.FetchRouteTask;
import unnamed.NetworkKeyProvider;
import unnamed.DiagnoseTask;
import unnamed.AuthenticateTask;
import unnamed.BackgroundTask;
import unnamed.ModuleCompanion;
import unnamed.BiometricViewModel;
import unnamed.AuthResultCallback;
import unnamed.ReloadTask;
import unnamed.PermissionListener;
import unnamed.QuickProbeTask;
import unnamed.ContextCompat;
import unnamed.ProbeOptions;

/**
 * React Native bridge module exposed to JS as "DalletoVpn". Every bridge method settles its Promise.
 * Slow work runs on a fresh thread through background(), where an Exception becomes a "vpn"
 * rejection carrying a humanized message.
 */
public final class DalletoVpnModule extends ReactContextBaseJavaModule {

    /**
     * How many servers, taken from the front of the list, diagnose() uses for the request and
     * fragmentation checks. The direct TCP count in diagnose() still covers the whole list.
     */
    private static final int DIAGNOSE_SERVERS = 5;
    /**
     * Timeout in milliseconds given to each region reachability check in diagnose().
     */
    private static final int DIAGNOSE_TIMEOUT = 3000;
    /**
     * Host that directIp() asks over plain HTTP on port 80. The trimmed response body is taken as
     * the external address.
     */
    private static final String IP_ECHO = "api.ipify.org";
    /**
     * Preferences file that holds "theme" and "language". saveLook() writes it and getConstants()
     * reads it.
     */
    public static final String LOOK_PREFS = "dalleto.look";
    /**
     * Request code for the document picker that pickFile() opens. Results come back through
     * activity events, so this code keeps the picker apart from the REQUEST_VPN consent screen.
     */
    private static final int REQUEST_FILE = 7302;
    /**
     * Request code for the system VPN consent screen that start() opens when VpnService.prepare
     * returns an intent.
     */
    private static final int REQUEST_VPN = 7301;
    public static final ModuleCompanion Companion = new ModuleCompanion();
    /**
     * Promise from pickFile(), kept until the picker's activity result arrives.
     */
    public Promise filePromise;
    /**
     * lastAt, lastRx and lastTx hold the snapshot from the previous stats() call. lastAt stays 0
     * until the first call, and stats() uses that to report zero speed instead of dividing by an
     * unknown interval.
     */
    private long lastAt;
    private long lastRx;
    private long lastTx;
    /**
     * The pending fields are set only by start(), and only when VPN consent is still needed. They
     * carry the route, pool, options and promise across the consent screen.
     */
    public String pendingOptions;
    public String pendingPool;
    public Promise pendingPromise;
    public String pendingRoute;
    public final ReactApplicationContext context;
    /**
     * Registered in the constructor as an activity event listener. Results from
     * startActivityForResult, for VPN consent and for the file picker, reach this module through
     * it.
     */
    private final PermissionListener permissionListener;

    public DalletoVpnModule(final ReactApplicationContext context) {
        super(context);
        this.context = context;
        this.permissionListener = new PermissionListener(this);
        context.addActivityEventListener(this.permissionListener);
    }

    @Override
    public String getName() {
        return "DalletoVpn";
    }

    @Override
    public Map<String, Object> getConstants() {
        // When saveLook() has never run, or stored null for a key, the defaults "dark" and "ru"
        // apply.
        final SharedPreferences prefs = this.context
                .getSharedPreferences(DalletoVpnModule.LOOK_PREFS, Context.MODE_PRIVATE);
        final String theme = prefs.getString("theme", "dark");
        final String language = prefs.getString("language", "ru");

        return MapsKt.mapOf(
                new Pair("theme", theme != null ? theme : "dark"),
                new Pair("language", language != null ? language : "ru"),
                new Pair("deviceId", deviceId()),
                new Pair("model", modelName()),
                new Pair("osVersion", Build.VERSION.RELEASE != null ? Build.VERSION.RELEASE : "")
        );
    }

    /**
     * Стабильный идентификатор устройства: hex от sha256("dalleto:" + ANDROID_ID).
     */
    private String deviceId() {
        // ANDROID_ID can be null. It is treated like an empty value.
        final String androidId = Settings.Secure.getString(
                this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
        final String basis = androidId != null ? androidId : "";
        // With no ANDROID_ID the id is the empty string rather than the hash of the prefix alone.
        // Otherwise every such device would report the same id.
        if (basis.isEmpty()) {
            return "";
        }
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The prefix and the id are hashed together as UTF-8. SHA-256 gives 32 bytes, and only
            // the first 16 are kept.
            final byte[] hash = digest.digest(("dalleto:" + basis).getBytes(Charsets.UTF_8));
            // joinToString with an empty separator, prefix and postfix, and a limit of -1 (no
            // truncation), joins the string that the transform object makes for each byte.
            return CollectionsKt.joinToString(
                    ArraysKt.take(hash, 16), "",
                    "", "", -1, "...",
                    new StringJoiner(13)
            );
        } catch (final NoSuchAlgorithmException error) {
            // SHA-256 is a required MessageDigest algorithm, so this branch only passes the
            // checked exception on as unchecked.
            throw sneakyThrow(error);
        }
    }

    /**
     * For a byte argument, "%02x" adds 256 to negative values, so the result is always two
     * lowercase digits. For example, (byte) -1 gives "ff" and 10 gives "0a".
     */
    private static CharSequence hexByteBody(final byte b) {
        return String.format("%02x", Arrays.copyOf(new Object[]{b}, 1));
    }

    public static CharSequence formatHexByte(final byte b) {
        return hexByteBody(b);
    }

    /**
     * Имя устройства: производитель с заглавной буквы, склеенный с Build.MODEL.
     */
    private String modelName() {
        // The first letter is uppercased with Locale.ROOT so the result does not depend on the
        // device language. For example, "acme" becomes "Acme".
        final String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER : "";
        final String brand = manufacturer.length() > 0
                ? String.valueOf(manufacturer.charAt(0)).toUpperCase(Locale.ROOT) + manufacturer.substring(1)
                : manufacturer;
        final String model = Build.MODEL != null ? Build.MODEL : "";
        // If the model already starts with the brand, ignoring case, the model is returned alone.
        // For example, brand "Acme" and model "ACME X1" give "ACME X1" rather than "Acme ACME X1".
        if (StringsKt.startsWith(model, brand, true)) {
            return model;
        }
        // The trim removes the stray space when one part is empty. For example, brand "Acme" with
        // an empty model gives "Acme".
        return StringsKt.trim(brand + " " + model).toString();
    }

    // Есть ли сеть с интернетом помимо VPN.
    private boolean hasNetwork() {
        // Every known network is checked, not only the default one, because with the tunnel up the
        // default network can be the VPN itself.
        final ConnectivityManager cm = this.context.getSystemService(ConnectivityManager.class);
        final Network[] networks = cm.getAllNetworks();
        for (final Network network : networks) {
            final NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
            // NET_CAPABILITY_NOT_VPN rules out the tunnel. A VPN that is up with no underlying
            // internet network therefore gives false.
            if (capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) {
                return true;
            }
        }
        return false;
    }

    @ReactMethod
    public void status(final Promise promise) throws JSONException {
        // Resolves synchronously on the bridge thread with the JSON string built by
        // VpnUtilKt.statusJson().
        promise.resolve(VpnUtilKt.statusJson());
    }

    @ReactMethod
    public void networkKey(final Promise promise) {
        Object key;
        // Any throwable from the key lookup is wrapped in a Failure, so the method can fall back
        // instead of failing the promise.
        try {
            key = NetworkKeyProvider.networkKey(this.context, VpnUtilKt.activeNetwork());
        } catch (final Throwable error) {
            key = new Failure(error);
        }
        // When the lookup failed, the answer is a coarse label. A metered active network gives
        // "mobile" and any other gives "wifi", because metering is the only signal checked.
        promise.resolve(ResultUtils.exceptionOrNull(key) != null
                ? this.context.getSystemService(ConnectivityManager.class).isActiveNetworkMetered() ? "mobile" : "wifi"
                : key);
    }

    @ReactMethod
    public void updateGeo(final Promise promise) {
        // The download runs on a background thread. A network error or a failed check becomes a
        // "vpn" rejection with a humanized message.
        background(promise, new ModuleTask(this, promise, 2));
    }

    public static Unit runUpdateGeo(final DalletoVpnModule module, final Promise promise) {
        return updateGeoBody(module, promise);
    }

    /**
     * Downloads every name in DalletoVpnService.geoFiles into files/geo in two phases. First all
     * files are fetched to ".part" files and checked, then all are renamed over the live files,
     * and the promise resolves with the new status.
     */
    private static Unit updateGeoBody(final DalletoVpnModule module, final Promise promise) {
        try {
            final Context context = module.context;
            final File geoDir = new File(context.getFilesDir(), "geo");
            //noinspection ResultOfMethodCallIgnored
            geoDir.mkdirs();
            final Iterable<String> geoFiles = (Iterable<String>) DalletoVpnService.geoFiles;
            final List<Pair> downloads = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(geoFiles, 10));
            for (final String name : geoFiles) {
                // Each file downloads to a sibling "<name>.part", so the live database stays
                // untouched while data arrives.
                final File tmp = new File(geoDir, name + ".part");
                final URL url = new URL(
                        "https://github.com/runetfreedom/russia-v2ray-rules-dat/releases/latest/download/" + name);
                final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // A 15 s limit applies to connecting and a 30 s limit to each read, not to the
                // whole download.
                connection.setConnectTimeout(15_000);
                connection.setReadTimeout(30_000);
                // HttpURLConnection.getInputStream throws for an HTTP error status, so an error
                // page never reaches the .part file. The try-with-resources closes both streams
                // before the size check reads the file length.
                try (final InputStream in = connection.getInputStream();
                     final FileOutputStream out = new FileOutputStream(tmp)) {
                    ByteStreamsKt.copyTo(in, out, 8192);
                }
                // Обрезанный ответ вместо файла — отказаться,
                // а не подменить действующую базу пустышкой.
                if (tmp.length() <= 100_000) {
                    throw new IllegalStateException("Файл базы повреждён");
                }
                downloads.add(new Pair(tmp, new File(geoDir, name)));
            }
            // Renames start only after every file has been downloaded and checked. A failure in
            // the first loop therefore leaves all live files as they were.
            for (final Pair pair : downloads) {
                if (!((File) pair.getFirst()).renameTo((File) pair.getSecond())) {
                    throw new IllegalStateException("Не удалось сохранить базу");
                }
            }
            // Resolves with the fresh geo status only after every rename has succeeded.
            promise.resolve(VpnUtilKt.geoStatusJson(module.context));
            return Unit.INSTANCE;
        } catch (final Throwable error) {
            // Checked exceptions such as MalformedURLException or IOException are passed on
            // unchanged, and background() turns them into the rejection.
            throw sneakyThrow(error);
        }
    }

    @ReactMethod
    public void geoInfo(final Promise promise) throws JSONException {
        // Resolves synchronously with the same status JSON that updateGeo() returns after a
        // download.
        promise.resolve(VpnUtilKt.geoStatusJson(this.context));
    }

    // Трафик приложения по дням из dalleto.traffic.
    @ReactMethod
    public void traffic(final double days, final Promise promise) throws JSONException {
        // JS numbers arrive as double and are truncated. For example, 2.9 gives two entries, and 0
        // or a negative value gives "[]".
        final int count = (int) days;
        final SharedPreferences prefs = this.context.getSharedPreferences("dalleto.traffic", Context.MODE_PRIVATE);
        final JSONArray result = new JSONArray();
        for (int day = 0; day < count; day++) {
            // Day 0 comes first. "day" is the preference key with its "traffic." prefix removed,
            // and a day with no stored key reports 0 bytes.
            result.put(new JSONObject()
                    .put("day", StringsKt.removePrefix(VpnUtilKt.trafficDayKey(day), "traffic."))
                    .put("bytes", prefs.getLong(VpnUtilKt.trafficDayKey(day), 0L)));
        }
        promise.resolve(result.toString());
    }

    // Скорость приёма и отдачи приложения с прошлого вызова, в битах в секунду.
    @ReactMethod
    public void stats(final Promise promise) throws JSONException {
        // TrafficStats counts only this app's uid and gives running totals, so a speed needs the
        // difference between two calls.
        final int uid = android.os.Process.myUid();
        final long rx = TrafficStats.getUidRxBytes(uid);
        final long tx = TrafficStats.getUidTxBytes(uid);
        final long now = SystemClock.elapsedRealtime();
        final long previousAt = this.lastAt;
        // Worked example: a call 2,000 ms after the last one, with rx up by 1,250,000 bytes, gives
        // 1,250,000 × 8 / 2.0 = 5,000,000 bits per second.
        final double seconds = (now - previousAt) / 1000.0;
        // The first call, or a zero interval, reports 0 instead of dividing by an unknown or zero
        // time.
        final boolean first = previousAt == 0L || seconds <= 0.0;
        final double down = first ? 0.0 : (rx - this.lastRx) * 8L / seconds;
        final double up = first ? 0.0 : (tx - this.lastTx) * 8L / seconds;
        // The snapshot is replaced on every call, so each result covers only the time since the
        // previous call by any caller.
        this.lastRx = rx;
        this.lastTx = tx;
        this.lastAt = now;
        promise.resolve(new JSONObject().put("downBps", down).put("upBps", up).toString());
    }

    // Замер скорости по ссылке сервера; счётчик активных замеров общий с сервисом.
    @ReactMethod
    public void speedProbe(final String link, final String look, final double maxBytes, final Promise promise) {
        // The "app" counter is read on the calling thread before the background thread starts, and
        // the value is passed to measureSpeed with the "app" group. A missing entry counts as 0.
        final Integer counter = (Integer) ProxyProbeConfig.groupCounters.get("app");
        final int generation = counter != null ? counter : 0;
        background(promise, () -> speedProbeBody(promise, link, look, maxBytes, generation));
    }

    private static Unit speedProbeBody(final Promise promise, final String link, final String look,
                                             final double maxBytes, final int generation) {
        // activeTransfers is shared with the service. It is raised before measuring and lowered in
        // the finally, so a failed measurement still gives its slot back, and lastRequestAt is
        // stamped either way.
        final AtomicInteger transfers = DalletoVpnService.activeTransfers;
        transfers.incrementAndGet();
        final double result;
        try {
            result = measureSpeedBody(link, look, maxBytes, generation);
        } finally {
            DalletoVpnService.lastRequestAt = SystemClock.elapsedRealtime();
            DalletoVpnService.activeTransfers.decrementAndGet();
        }
        // Resolves only after the measurement returns. An exception leaves through the finally and
        // reaches background(), which rejects.
        promise.resolve(result);
        return Unit.INSTANCE;
    }

    /**
     * The look string becomes the probe options. The "app" group name ties this measurement to
     * cancelSpeedTest("app").
     */
    private static double measureSpeedBody(final String link, final String look, final double maxBytes,
                                           final int generation) {
        // maxBytes is truncated to a whole number.
        return ProxyProbeConfig.measureSpeed(link, ProbeOptionsParser.parse(look), (long) maxBytes, "app", generation);
    }

    // Отменяет замеры и приложения, и сервиса.
    @ReactMethod
    public void cancelSpeed(final Promise promise) {
        // Runs the cancellation on a background thread like the other slow calls.
        background(promise, new SpeedCancelTask(promise, 0));
    }

    public static Unit runCancelSpeed(final Promise promise) {
        return cancelSpeedBody(promise);
    }

    private static Unit cancelSpeedBody(final Promise promise) {
        // Both groups are cancelled, so a speed test the service started also stops. The promise
        // resolves right away and does not wait for running measurements to end.
        ProxyProbeConfig.cancelSpeedTest("app");
        ProxyProbeConfig.cancelSpeedTest("service");
        promise.resolve(null);
        return Unit.INSTANCE;
    }

    // Внешний IP в обход туннеля: сокет защищён от VPN.
    @ReactMethod
    public void directIp(final Promise promise) {
        background(promise, new SpeedCancelTask(promise, 1));
    }

    public static Unit runDirectIp(final Promise promise) {
        return directIpBody(promise);
    }

    /**
     * Sends a raw HTTP/1.1 GET to IP_ECHO over a socket kept out of the tunnel, then resolves with
     * the trimmed response body as the address.
     */
    private static Unit directIpBody(final Promise promise) {
        try {
            final SocketChannel channel = SocketChannel.open();
            try {
                final Socket socket = channel.socket();
                final VpnService service = DalletoVpnService.current;
                // While the service runs, protect() sends this socket around the tunnel. With no
                // service the ordinary route is used, and that route is already direct.
                if (service != null) {
                    service.protect(socket);
                }
                // The 5 s read timeout limits each read, and connect has its own separate 5 s
                // limit.
                socket.setSoTimeout(5000);
                socket.connect(new InetSocketAddress(IP_ECHO, 80), 5000);
                final OutputStream output = socket.getOutputStream();
                final Charset charset = Charsets.UTF_8;
                // "Connection: close" makes the server end the stream after one response, so
                // readBytes finishes at end of stream.
                final String request = "GET / HTTP/1.1\r\nHost: " + IP_ECHO + "\r\nConnection: close\r\n\r\n";
                output.write(request.getBytes(charset));
                final InputStream input = socket.getInputStream();
                final String response = new String(ByteStreamsKt.readBytes(input), charset);
                // The body is everything after the first blank line of the response, trimmed. With
                // no blank line, the whole response is trimmed and returned.
                promise.resolve(StringsKt.trim(StringsKt.substringAfter(response, "\r\n\r\n", response)).toString());
            } catch (final Throwable error) {
                // On failure, closeFinally closes the channel and attaches any close error to the
                // original as suppressed, then the original is rethrown.
                CloseableKt.closeFinally(channel, error);
                throw error;
            }
            channel.close();
            return Unit.INSTANCE;
        } catch (final Throwable error) {
            throw sneakyThrow(error);
        }
    }

    // Быстрая проверка: время TCP-подключения к каждому серверу, null — не ответил.
    @ReactMethod
    public void quickProbe(final String serversJson, final Promise promise) {
        // The probe work runs on a background thread, and a malformed list rejects with "vpn".
        background(promise, new DiagnoseTask(serversJson, promise, this));
    }

    public static Unit runQuickProbe(final String serversJson, final Promise promise, final DalletoVpnModule module) {
        return quickProbeBody(serversJson, promise, module);
    }

    /**
     * Connects to every server in parallel and resolves with a JSON array of {serverId, latencyMs}
     * in input order. latencyMs is null for a server that failed or did not finish.
     */
    private static Unit quickProbeBody(final String serversJson, final Promise promise, final DalletoVpnModule module) {
        try {
            final JSONArray servers = new JSONArray(serversJson);
            // The thread count is the server count kept between 1 and 64. For example, 0 servers
            // give 1 thread, 10 give 10 and 100 give 64.
            final ExecutorService pool = Executors.newFixedThreadPool(RangesKt.coerceIn(servers.length(), 1, 64));
            final int length = servers.length();
            final List<JSONObject> list = new ArrayList<>(length);
            for (int i = 0; i < length; i++) {
                list.add(servers.getJSONObject(i));
            }
            final ArrayList tasks = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(list, 10));
            for (final JSONObject server : list) {
                tasks.add(new QuickProbeTask(1, server));
            }
            // invokeAll blocks for at most 5 s in total, cancels tasks that have not finished, and
            // returns futures in task order. Futures are therefore matched to servers by index.
            final List futures = pool.invokeAll(tasks, 5L, TimeUnit.SECONDS);
            // shutdownNow interrupts any workers still blocked after the time limit.
            pool.shutdownNow();
            final JSONArray result = new JSONArray();
            int index = 0;
            for (final JSONObject server : list) {
                Object latency;
                try {
                    // get() on a cancelled or failed future throws. The throwable becomes a
                    // Failure and then JSON null, so a slow server reads the same as one that did
                    // not answer.
                    latency = (Long) ((Future) futures.get(index)).get();
                } catch (final Throwable error) {
                    latency = new Failure(error);
                }
                Object value = latency instanceof Failure ? null : latency;
                // A server without "id" throws here, and the whole call rejects.
                final JSONObject entry = new JSONObject().put("serverId", server.getString("id"));
                if (value == null) {
                    value = JSONObject.NULL;
                }
                result.put(entry.put("latencyMs", value));
                index++;
            }
            promise.resolve(result.toString());
            return Unit.INSTANCE;
        } catch (final Throwable error) {
            throw sneakyThrow(error);
        }
    }

    public static Long probeServer(final JSONObject server) {
        return probeServerBody(server);
    }

    /**
     * Returns the TCP connect time to the server's host and port in milliseconds, or null on any
     * exception.
     */
    private static Long probeServerBody(final JSONObject server) {
        try {
            // The clock starts after the host is first resolved, so a slow lookup does not count.
            // The second resolve gets the already resolved address string.
            final String hostAddress = RegionProbe.resolve(server.getString("host")).getHostAddress();
            final long startedAt = SystemClock.elapsedRealtime();
            final String host = hostAddress == null ? "" : hostAddress;
            final int port = server.getInt("port");
            final InetAddress address = RegionProbe.resolve(host);
            final SocketChannel channel = SocketChannel.open();
            try {
                final Socket socket = channel.socket();
                protectProbeSocket(socket);
                // The socket is protected from the tunnel when the service runs, and the connect
                // waits at most 2.5 s.
                socket.connect(new InetSocketAddress(address, port), 2500);
            } catch (final Throwable error) {
                CloseableKt.closeFinally(channel, error);
                throw error;
            }
            channel.close();
            // Elapsed time since startedAt. For example, 1,000 ms at start and 1,042 ms after
            // connecting give 42.
            return SystemClock.elapsedRealtime() - startedAt;
        } catch (final Exception error) {
            // Unknown host, timeout, refused connection and a missing "host" or "port" field all
            // give null rather than failing the batch.
            return null;
        }
    }

    /**
     * The caller ignores the result. With no running service there is nothing to bypass, so true
     * is returned.
     */
    private static boolean protectProbeSocket(final Socket socket) {
        final VpnService service = DalletoVpnService.current;
        if (service != null) {
            return service.protect(socket);
        }
        return true;
    }

    // Диагностика: есть ли сеть, открываются ли сайты в России и за рубежом,
    // сколько серверов отвечают напрямую, проходит ли запрос и помогает ли фрагментация.
    @ReactMethod
    public void diagnose(final String serversJson, final Promise promise) {
        background(promise, new DiagnoseTask(serversJson, this, promise));
    }

    public static Unit runDiagnose(final String serversJson, final Promise promise, final DalletoVpnModule module) {
        return diagnoseBody(serversJson, module, promise);
    }

    /**
     * Builds the diagnostic report in order: request check, fragmentation check, network and
     * region checks, then direct TCP reachability of every server. It resolves with one JSON
     * object.
     */
    private static Unit diagnoseBody(final String serversJson, final DalletoVpnModule module, final Promise promise) {
        try {
            final JSONArray arr = new JSONArray(serversJson);
            final int length = arr.length();
            final List<JSONObject> list = new ArrayList<>(length);
            int alive = 0;
            for (int i = 0; i < length; i++) {
                list.add(arr.getJSONObject(i));
            }
            // Only the first DIAGNOSE_SERVERS entries take part in the request and fragmentation
            // checks. For example, 12 servers give 5 raw strings here.
            final Iterable<JSONObject> sample = (Iterable<JSONObject>) CollectionsKt.take(list, DIAGNOSE_SERVERS);
            final List<String> raws = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(sample, 10));
            for (final JSONObject server : sample) {
                raws.add(server.getString("raw"));
            }
            // The same object is given to both region checks and to every direct probe task.
            final StringJoiner control = new StringJoiner(14);
            // Проходит ли запрос: через работающий туннель, иначе напрямую через первые серверы.
            boolean request = false;
            if (VpnUtilKt.isRunning()) {
                final DalletoVpnService service = DalletoVpnService.current;
                // While the tunnel runs, the request is tried through the current service first. A
                // missing service instance counts as not passing.
                request = service != null && DalletoVpnService.probeDefault(service, 0, 3);
            }
            if (!request) {
                // Without a working tunnel, the sampled servers are pinged directly with 4 at a
                // time. Any non-negative latency means at least one server answered, and a
                // negative value means it did not.
                final List latencies = ProxyProbeConfig.pingAll(raws, 4, ProbeOptions.DEFAULT);
                for (final Object latency : latencies) {
                    if (((Number) latency).longValue() >= 0L) {
                        request = true;
                        break;
                    }
                }
            }
            // Если запрос не прошёл — пробуем те же серверы с фрагментацией.
            final Boolean via;
            // fragmentHelps is tested only when the request failed. Otherwise it stays null and is
            // written as JSON null, meaning not checked.
            if (request) {
                via = null;
            } else {
                // The same sample is tried again with ProbeOptions(2), and one non-negative
                // latency is enough to report true.
                final List fragmented = ProxyProbeConfig.pingAll(raws, 4, new ProbeOptions(2));
                boolean helps = false;
                for (final Object latency : fragmented) {
                    if (((Number) latency).longValue() >= 0L) {
                        helps = true;
                        break;
                    }
                }
                via = helps;
            }
            final JSONObject report = new JSONObject()
                    .put("network", module.hasNetwork())
                    .put("russia", RegionProbe.checkReachable(RegionProbe.domesticTargets, DIAGNOSE_TIMEOUT, control))
                    .put("abroad", RegionProbe.checkReachable(RegionProbe.foreignTargets, DIAGNOSE_TIMEOUT, control));
            // Direct probing covers the whole list, not only the sample, so serversTotal and
            // serversAlive describe every server passed in.
            final List<Pair> direct = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(list, 10));
            for (final JSONObject server : list) {
                direct.add(new Pair(server.getString("host"), server.getInt("port")));
            }
            // With an empty list no pool is created and serversAlive stays 0.
            if (!direct.isEmpty()) {
                // At most 32 workers run. For example, 50 servers give 32 threads and 3 servers
                // give 3.
                final int workers = direct.size() > 32 ? 32 : direct.size();
                final ExecutorService pool = Executors.newFixedThreadPool(workers);
                try {
                    final ArrayList tasks = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(direct, 10));
                    for (final Pair target : direct) {
                        tasks.add(new ProbeTask((String) target.getFirst(), ((Number) target.getSecond()).intValue(), control));
                    }
                    // All direct probes share one 4.5 s budget, and tasks still running at that
                    // point are cancelled.
                    final List futures = pool.invokeAll(
                            tasks,
                            4500L,
                            TimeUnit.MILLISECONDS
                    );
                    for (final Object item : futures) {
                        final Future future = (Future) item;
                        // Cancelled futures are skipped. A future that threw counts as not
                        // reached, so only a real true adds to serversAlive.
                        if (!future.isCancelled()) {
                            Object reached;
                            try {
                                reached = (Boolean) future.get();
                            } catch (final Throwable error) {
                                reached = new Failure(error);
                            }
                            if (reached instanceof Failure) {
                                reached = Boolean.FALSE;
                            }
                            if ((Boolean) reached) {
                                alive++;
                            }
                        }
                    }
                } finally {
                    // shutdownNow in the finally interrupts any remaining workers, even if
                    // collecting the results throws.
                    pool.shutdownNow();
                }
            }
            promise.resolve(report
                    .put("serversAlive", alive)
                    .put("serversTotal", list.size())
                    .put("request", request)
                    .put("fragmentHelps", via == null ? JSONObject.NULL : via)
                    .toString());
            return Unit.INSTANCE;
        } catch (final Throwable error) {
            throw sneakyThrow(error);
        }
    }

    /**
     * Protects a socket from the tunnel while the service runs, and returns true when there is no
     * service to bypass.
     */
    public static boolean protectSocket(final Socket socket) {
        return protectSocketBody(socket);
    }

    private static boolean protectSocketBody(final Socket socket) {
        final VpnService service = DalletoVpnService.current;
        if (service != null) {
            return service.protect(socket);
        }
        return true;
    }

    // Запускаемые приложения, кроме нашего: id + отображаемое имя, отсортированные.
    @ReactMethod
    public void apps(final Promise promise) {
        // Package queries and label loading can be slow, so they run on a background thread.
        background(promise, new ModuleTask(this, promise, 0));
    }

    public static Unit runApps(final DalletoVpnModule module, final Promise promise) {
        return appsBody(module, promise);
    }

    private static Unit appsBody(final DalletoVpnModule module, final Promise promise) {
        try {
            final PackageManager pm = module.context.getPackageManager();
            final Intent intent = new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER);
            // Launcher activities are the apps a user can open, and flags 0 applies no extra
            // filtering.
            final List<ResolveInfo> all = pm.queryIntentActivities(intent, 0);
            final List<ResolveInfo> launchable = new ArrayList<>();
            for (final ResolveInfo info : all) {
                // This app's own package is left out of the list.
                if (!Objects.equals(info.activityInfo.packageName,
                        module.context.getPackageName())) {
                    launchable.add(info);
                }
            }
            final int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(launchable, 10));
            // The map is keyed by package, so a package with two launcher activities appears once,
            // with the label of the one iterated last. The capacity is at least 16.
            final Map<String, String> labels = new LinkedHashMap<>(capacity < 16 ? 16 : capacity);
            for (final ResolveInfo info : launchable) {
                labels.put(info.activityInfo.packageName, info.loadLabel(pm).toString());
            }
            final JSONArray arr = new JSONArray();
            // Entries are ordered by the EntryKeySelector comparator, and the JSON array follows
            // that order.
            final List<Map.Entry<String, String>> sorted = CollectionsKt.sortedWith(
                    labels.entrySet(), new EntryKeySelector(7));
            for (final Map.Entry<String, String> entry : sorted) {
                arr.put(new JSONObject()
                        .put("id", entry.getKey())
                        .put("label", entry.getValue()));
            }
            promise.resolve(arr.toString());
            return Unit.INSTANCE;
        } catch (final Throwable error) {
            throw sneakyThrow(error);
        }
    }

    // Без настроенной защиты устройства авторизация проходит сразу.
    @ReactMethod
    public void authenticate(final Promise promise) {
        final Activity rawActivity = this.context.getCurrentActivity();
        final FragmentActivity activity = rawActivity instanceof FragmentActivity ? (FragmentActivity) rawActivity : null;
        // Without a FragmentActivity no prompt can be shown, so the promise resolves true at once.
        if (activity == null) {
            promise.resolve(Boolean.TRUE);
            return;
        }
        // 33023 is the combination the later error message calls BIOMETRIC_WEAK |
        // DEVICE_CREDENTIAL. Any result other than 0 means the device cannot authenticate that
        // way, and the call resolves true.
        if (new BiometricManager(new DefaultInjector(this.context, 0)).canAuthenticate(33023) != 0) {
            promise.resolve(Boolean.TRUE);
            return;
        }
        // The prompt fragment has to be added from the UI thread, so the work is posted there.
        activity.runOnUiThread(new AuthenticateTask(activity, this, promise, 8));
    }

    public static void runAuthenticate(final FragmentActivity activity, final DalletoVpnModule module, final Promise promise) {
        authenticateBody(33023, activity, module, promise);
    }

    /**
     * Checks the prompt settings, stores the executor and callback in the activity's
     * BiometricViewModel, then finds or adds the prompt fragment and shows the prompt. The result
     * reaches the promise through AuthResultCallback.
     */
    private static void authenticateBody(final int authenticators, final FragmentActivity activity,
                                         final DalletoVpnModule module, final Promise promise) {
        final AuthResultCallback callback = new AuthResultCallback(promise);
        // The title is the constant "Dalleto", so this check never throws here.
        if (TextUtils.isEmpty("Dalleto")) {
            throw new IllegalArgumentException("Title must be set and non-empty.");
        }
        // An unsupported combination throws, and the message names the known values, for example
        // "BIOMETRIC_STRONG" for 15.
        if (!AuthenticatorUtils.isSupportedCombination(authenticators)) {
            throw new IllegalArgumentException(new StringBuilder("Authenticator combination is unsupported on API ")
                    .append(Build.VERSION.SDK_INT).append(": ")
                    .append(authenticators != 15
                            ? authenticators != 255
                            ? authenticators != 32768
                            ? authenticators != 32783
                            ? authenticators != 33023 ? String.valueOf(authenticators) : "BIOMETRIC_WEAK | DEVICE_CREDENTIAL"
                            : "BIOMETRIC_STRONG | DEVICE_CREDENTIAL" : "DEVICE_CREDENTIAL" : "BIOMETRIC_WEAK"
                            : "BIOMETRIC_STRONG").toString());
        }
        // No negative button text is ever given, so a combination without device credential throws
        // below. 33023 allows a credential and passes both checks.
        final boolean credentialAllowed = authenticators != 0 && AuthenticatorUtils.isDeviceCredentialAllowed(authenticators);
        if (TextUtils.isEmpty(null) && !credentialAllowed) {
            throw new IllegalArgumentException("Negative text must be set and non-empty.");
        }
        if (!TextUtils.isEmpty(null) && credentialAllowed) {
            throw new IllegalArgumentException("Negative text must not be set if device credential authentication is allowed.");
        }
        final PromptInfo promptInfo = new PromptInfo(authenticators);
        final Context context = module.context;
        final int sdk = Build.VERSION.SDK_INT;
        final Executor executor;
        // On API 28 and up the context's main executor is used. Below that, a Handler on the main
        // looper gives the same main-thread delivery.
        if (sdk >= 28) {
            executor = ContextCompat.getMainExecutor(context);
        } else {
            final Handler handler = new Handler(context.getMainLooper());
            executor = new HandlerExecutor(handler, 2);
        }
        if (activity == null) {
            throw new IllegalArgumentException("FragmentActivity must not be null.");
        }
        if (executor == null) {
            throw new IllegalArgumentException("Executor must not be null.");
        }
        final FragmentManager fragmentManager = activity.fragments.host.fragmentManager;
        // The view model is scoped to the activity, so the executor and callback stored here are
        // what the prompt fragment uses to report the result.
        final BiometricViewModel viewModel = (BiometricViewModel) new ViewModelProvider(activity).get(BiometricViewModel.class);
        viewModel.clientExecutor = executor;
        viewModel.clientCallback = callback;
        if (fragmentManager == null) {
            Log.e("BiometricPromptCompat",
                    "Unable to start authentication. Client fragment manager was null.");
            return;
        }
        // A fragment transaction committed after onSaveInstanceState throws IllegalStateException,
        // so the call logs and stops.
        if (fragmentManager.isStateSaved()) {
            Log.e("BiometricPromptCompat",
                    "Unable to start authentication. Called after onSaveInstanceState().");
            return;
        }
        // An existing prompt fragment is reused by tag. A new one is added and its pending
        // transactions run at once, so it is attached before getActivity() is called.
        BiometricFragment fragment = fragmentManager.findFragmentByTag("androidx.biometric.BiometricFragment");
        if (fragment == null) {
            fragment = new BiometricFragment();
            final BackStackRecord transaction = new BackStackRecord(fragmentManager);
            transaction.add(0, fragment, "androidx.biometric.BiometricFragment");
            transaction.commitInternal(true);
            fragmentManager.execPendingActions(true);
            fragmentManager.executePendingTransactions();
        }
        final FragmentActivity host = fragment.getActivity();
        if (host == null) {
            Log.e("BiometricFragment", "Not launching prompt. Client activity was null.");
            return;
        }
        final BiometricViewModel state = fragment.viewModel;
        state.promptInfo = promptInfo;
        // 0 is read as 255. Only 15 before API 30 gets a placeholder crypto object, so 33023
        // always leaves cryptoObject null.
        if (sdk < 30 && (authenticators == 0 ? 255 : authenticators) == 15) {
            state.cryptoObject = CryptoObjectUtils.createFakeCryptoObject();
        } else {
            state.cryptoObject = null;
        }
        final boolean usesCredential = fragment.isManagingDeviceCredentialButton();
        final BiometricViewModel labels = fragment.viewModel;
        // When the fragment manages the credential button, the negative button shows the device
        // password text. Otherwise no override is set.
        if (usesCredential) {
            labels.negativeButtonTextOverride = fragment.getString(R.string.confirm_device_credential_password);
        } else {
            labels.negativeButtonTextOverride = null;
        }
        // If biometrics fail the check for 255, which the message calls BIOMETRIC_WEAK, the device
        // credential screen opens directly instead of the biometric prompt.
        if (fragment.isManagingDeviceCredentialButton() && new BiometricManager(new DefaultInjector(host, 0)).canAuthenticate(255) != 0) {
            fragment.viewModel.awaitingResult = true;
            fragment.launchConfirmCredentialActivity();
            return;
        }
        // When the view model asks for a delay, the prompt is shown 600 ms later.
        if (fragment.viewModel.delayingPrompt) {
            fragment.handler.postDelayed(new ShowPromptForAuthenticationRunnable(fragment), 600L);
            return;
        }
        fragment.showPromptForAuthentication();
    }

    @ReactMethod
    public void saveLook(final String theme, final String language, final Promise promise) {
        // apply() writes in the background. A null theme or language removes the key, so
        // getConstants() falls back to its defaults.
        this.context.getSharedPreferences(DalletoVpnModule.LOOK_PREFS, Context.MODE_PRIVATE)
                .edit().putString("theme", theme).putString("language", language).apply();
        promise.resolve(null);
    }

    @ReactMethod
    public void start(final String route, final String pool, final String options, final Promise promise) {
        // A null intent means consent already exists and the tunnel can start at once.
        final Intent prepared = VpnService.prepare(this.context);
        if (prepared == null) {
            this.launch(route, pool, options, promise);
            return;
        }
        final Activity activity = this.context.getCurrentActivity();
        // The consent screen needs an activity, so without one the call rejects with "vpn".
        if (activity == null) {
            promise.reject("vpn", "Приложение не на экране");
            return;
        }
        // The arguments and promise are stored before the consent screen opens, so they are in
        // place when its result arrives.
        this.pendingRoute = route;
        this.pendingPool = pool;
        this.pendingOptions = options;
        this.pendingPromise = promise;
        activity.startActivityForResult(prepared, DalletoVpnModule.REQUEST_VPN);
    }

    @ReactMethod
    public void stop(final Promise promise) {
        background(promise, new ModuleTask(this, promise, 1));
    }

    public static Unit runStop(final DalletoVpnModule module, final Promise promise) {
        return stopBody(module, promise);
    }

    // Останавливает сервис и ждёт до 4 секунд, пока туннель не опустится.
    private static Unit stopBody(final DalletoVpnModule module, final Promise promise) {
        try {
            // Asks the service to stop, then polls every 50 ms for up to 4 s (at most about 80
            // checks). It resolves null even if the tunnel is still up at the deadline.
            VpnUtilKt.stopVpn(module.context);
            final long deadline = SystemClock.elapsedRealtime() + 4000L;
            while (VpnUtilKt.isRunning() && SystemClock.elapsedRealtime() < deadline) {
                Thread.sleep(50L);
            }
            promise.resolve(null);
            return Unit.INSTANCE;
        } catch (final Throwable error) {
            throw sneakyThrow(error);
        }
    }

    @ReactMethod
    public void saveRoute(final String route, final String pool, final String options, final Promise promise) {
        background(promise, new BackgroundLaunchTask(this, route, pool, options, promise, 1));
    }

    public static Unit runSaveRoute(final DalletoVpnModule module, final String route, final String pool,
                                          final String options, final Promise promise) {
        return saveRouteBody(module, route, pool, options, promise);
    }

    // Сохраняет маршрут и, если туннель работает, подменяет его на лету:
    // текущий сервер остаётся первым, если он есть в новом пуле.
    private static Unit saveRouteBody(final DalletoVpnModule module, final String route, final String pool,
                                            final String options, final Promise promise) {
        // The config is saved first, so a new route applies to the next start even when no tunnel
        // is running.
        VpnUtilKt.saveConfig(module.context, route, pool, options);
        final DalletoVpnService service = DalletoVpnService.current;
        // A live swap happens only with a service instance that reports running.
        if (service != null && VpnUtilKt.isRunning()) {
            final List routeServers = DalletoVpnService.parseList(route);
            final List poolServers = DalletoVpnService.parseList(pool);
            // An empty new route leaves the running service unchanged, and the options are not
            // applied either.
            if (!routeServers.isEmpty()) {
                final String active = service.server;
                // Pool and route are replaced while holding routeLock, so they change together for
                // any code that takes the same lock.
                synchronized (service.routeLock) {
                    // The pools are compared as sets, so order and duplicates do not matter. For
                    // example, [a, b] to [b, a] does not bump poolGeneration, but [a, b] to [a, c]
                    // does.
                    if (!CollectionsKt.toSet(poolServers).equals(CollectionsKt.toSet(service.pool))) {
                        service.poolGeneration.incrementAndGet();
                    }
                    service.pool = poolServers;
                    // If the active server is in the new pool, it is put first and duplicates are
                    // dropped in order. For example, active b with route [a, b, c] gives [b, a,
                    // c].
                    service.route = active != null && poolServers.contains(active)
                            ? CollectionsKt.toList(CollectionsKt.toMutableSet(
                                    CollectionsKt.plus(CollectionsKt.listOf(active), routeServers)))
                            : routeServers;
                }
                // Options that fail to parse are dropped silently. Valid options are applied and
                // the service reconnects so they take effect.
                if (options != null) {
                    Object parsed;
                    try {
                        parsed = ConfigParser.parse(options);
                    } catch (final Throwable error) {
                        parsed = new Failure(error);
                    }
                    final VpnOptions params = (VpnOptions) (parsed instanceof Failure ? null : parsed);
                    if (params != null) {
                        service.applyOptions(params);
                        service.reconnect();
                    }
                }
            }
        }
        promise.resolve(null);
        return Unit.INSTANCE;
    }

    @ReactMethod public void clipboard(final Promise promise) {
        final ClipboardManager cm = (ClipboardManager) this.context.getSystemService(Context.CLIPBOARD_SERVICE);
        final ClipData clip = cm.getPrimaryClip();
        String text = "";
        // Only the first clip item is read, coerced to text. No clip, no items or no text gives
        // "". The system can also return a null clip when this app may not read it.
        if (clip != null && clip.getItemCount() > 0) {
            final ClipData.Item item = clip.getItemAt(0);
            final CharSequence value = item != null ? item.coerceToText(this.context) : null;
            if (value != null) {
                text = value.toString();
            }
        }
        promise.resolve(text);
    }

    @ReactMethod public void clearClipboard(final Promise promise) {
        final ClipboardManager cm = (ClipboardManager) this.context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Any failure while clearing is ignored, so the promise always resolves null.
        try {
            if (cm.hasPrimaryClip()) {
                // API 28 and up can clear the clip. Older versions overwrite it with an empty
                // plain-text clip.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    cm.clearPrimaryClip();
                } else {
                    cm.setPrimaryClip(ClipData.newPlainText("", ""));
                }
            }
        } catch (final Throwable ignored) {
        }
        promise.resolve(null);
    }

    // Признаки страны: страна сети, страна SIM, часовой пояс и регион локали.
    @ReactMethod
    public void countrySignals(final Promise promise) throws JSONException {
        // getSystemService can return null, and then both country codes are reported as "".
        final TelephonyManager tm = this.context.getSystemService(TelephonyManager.class);
        final JSONObject info = new JSONObject();
        Object network;
        if (tm != null) {
            // The network and SIM lookups are guarded separately, so one failing still lets the
            // other report.
            try {
                network = tm.getNetworkCountryIso();
            } catch (final Throwable error) {
                network = new Failure(error);
            }
        } else {
            network = null;
        }
        final String networkIso = (String) (network instanceof Failure ? null : network);
        info.put("network", networkIso != null ? networkIso : "");
        Object sim;
        if (tm != null) {
            try {
                sim = tm.getSimCountryIso();
            } catch (final Throwable error) {
                sim = new Failure(error);
            }
        } else {
            sim = null;
        }
        final String simIso = (String) (sim instanceof Failure ? null : sim);
        info.put("sim", simIso != null ? simIso : "");
        // The time zone ID and the default locale's region (which can be empty) need no telephony,
        // so they are always present.
        info.put("timeZone", TimeZone.getDefault().getID());
        info.put("region", Locale.getDefault().getCountry());
        promise.resolve(info.toString());
    }

    // Задержка до каждого сервера через прокси; ok — ответил ли сервер.
    @ReactMethod
    public void deepProbe(final String serversJson, final String look, final Promise promise) {
        // Runs the proxy pings on a background thread, and a malformed list rejects with "vpn".
        background(promise, new DeepProbeTask(serversJson, look, promise, 1));
    }

    public static Unit runDeepProbe(final String serversJson, final String look, final Promise promise) {
        return deepProbeBody(serversJson, look, promise);
    }

    private static Unit deepProbeBody(final String serversJson, final String look, final Promise promise) {
        try {
            final JSONArray servers = new JSONArray(serversJson);
            final int length = servers.length();
            final List<String> raws = new ArrayList<>(length);
            for (int i = 0; i < length; i++) {
                raws.add(servers.getJSONObject(i).getString("raw"));
            }
            // The look string is parsed into probe options, which also supply how many probes run
            // at once.
            final ProbeOptions options = ProbeOptionsParser.parse(look);
            // pingAll returns one latency per raw string, and negative values mark a failed probe.
            final List latencies = ProxyProbeConfig.pingAll(raws, options.parallelism, options);
            final JSONArray result = new JSONArray();
            // Latencies are matched to servers by position, so each entry pairs the server at
            // index i with latency i.
            for (int index = 0; index <= raws.size() - 1; index++) {
                final long latency = ((Number) latencies.get(index)).longValue();
                final boolean ok = latency >= 0L;
                final JSONObject entry = new JSONObject()
                        .put("serverId", servers.getJSONObject(index).getString("id"))
                        .put("ok", ok);
                // A failed probe reports latencyMs 0 next to ok false. For example, -1 gives ok
                // false and 0, while 120 gives ok true and 120.
                result.put(entry.put("latencyMs", ok ? ((Number) latencies.get(index)).longValue() : 0L));
            }
            promise.resolve(result.toString());
            return Unit.INSTANCE;
        } catch (final Throwable error) {
            throw sneakyThrow(error);
        }
    }

    @ReactMethod
    public void note(final String msg, final Promise promise) {
        // The message is cut to its first 200 characters before it is logged.
        Log.i("DalletoApp", StringsKt.take(msg, 200));
        promise.resolve(null);
    }

    @ReactMethod
    public void reloadApp(final Promise promise) {
        // The promise resolves before the reload is posted, so JS gets its answer before the React
        // host restarts.
        promise.resolve(null);
        UiThreadUtil.runOnUiThread(new ModuleRunnable(25, this));
    }

    public static void runReloadApp(final DalletoVpnModule module) {
        reloadAppBody(module);
    }

    /**
     * Reloads the React host when the application is a MainApplication with a host. The reload
     * task is queued with reason "look", and any failure is ignored.
     */
    private static void reloadAppBody(final DalletoVpnModule module) {
        try {
            final Context applicationContext = module.context.getApplicationContext();
            final MainApplication application = applicationContext instanceof MainApplication
                    ? (MainApplication) applicationContext : null;
            if (application != null) {
                final ReactHost host = (ReactHost) application.reactHost.getValue();
                if (host != null) {
                    final ReactHostImpl impl = (ReactHostImpl) host;
                    // The reload task is submitted to the host's own background executor, not run
                    // on the UI thread.
                    ScheduledRunner.submit(new ReloadTask(impl, 1, "look"), impl.bgExecutor);
                }
            }
        } catch (final Throwable ignored) {
        }
    }

    /**
     * start() calls this when consent already exists. The wait for the service runs on a
     * background thread.
     */
    public void launch(final String route, final String pool, final String options, final Promise promise) {
        background(promise, new BackgroundLaunchTask(this, route, pool, options, promise, 0));
    }

    public static Unit runLaunch(final DalletoVpnModule module, final String route, final String pool,
                                       final String options, final Promise promise) {
        return launchBody(module, route, pool, options, promise);
    }

    // Запускает сервис и ждёт до 15 секунд, пока он не сообщит результат по своему токену.
    private static Unit launchBody(final DalletoVpnModule module, final String route, final String pool,
                                         final String options, final Promise promise) {
        try {
            final Unit done = Unit.INSTANCE;
            // Each launch gets a new token from the shared counter, and the wait below looks only
            // for this token's result.
            final int token = DalletoVpnService.launchCounter.incrementAndGet();
            final Context context = module.context;
            // lastError is cleared before the service starts, so a rejection can report only an
            // error from this launch.
            DalletoVpnService.lastError = null;
            final Intent intent = new Intent(context, DalletoVpnService.class).setAction("com.dalleto.app.START")
                    .putExtra("token", token).putExtra("route", route).putExtra("pool", pool)
                    .putExtra("options", options);
            // On API 26 and up the service is started as a foreground service. Before that a plain
            // startService is enough.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
            // Polls every 50 ms for up to 15 s, about 300 checks.
            final long deadline = SystemClock.elapsedRealtime() + 15000L;
            while (SystemClock.elapsedRealtime() < deadline) {
                // remove() takes the result out of the map, so each token's result is handled
                // once. State 1 resolves, 2 rejects with lastError, and 3 rejects because a newer
                // command took over.
                final Integer state = (Integer) DalletoVpnService.launchResults.remove(Integer.valueOf(token));
                if (state != null && state == 1) {
                    promise.resolve(null);
                    return done;
                }
                if (state != null && state == 2) {
                    final String lastError = DalletoVpnService.lastError;
                    promise.reject("vpn", lastError == null ? "Не удалось запустить VPN" : lastError);
                    return done;
                }
                if (state != null && state == 3) {
                    promise.reject("vpn", "Подключение отменено новой командой");
                    return done;
                }
                Thread.sleep(50L);
            }
            // When no result appears for the token within 15 s, the call rejects with a timeout
            // message.
            promise.reject("vpn", "Туннель не поднялся за 15 секунд");
            return done;
        } catch (final Throwable error) {
            throw sneakyThrow(error);
        }
    }

    /**
     * Each call gets a new thread instead of a pool.
     */
    private void background(final Promise promise, final Function0 task) {
        new Thread(new BackgroundTask(task, promise, 1)).start();
    }

    public static void runBackgroundTask(final Function0 task, final Promise promise) {
        runTaskBody(task, promise);
    }

    /**
     * Only Exception is caught. Checked exceptions passed on through sneakyThrow are still
     * Exceptions, so they are caught here and rejected with a humanized message.
     */
    private static void runTaskBody(final Function0 task, final Promise promise) {
        try {
            task.invoke();
        } catch (final Exception error) {
            promise.reject("vpn", VpnUtilKt.humanizeError(error));
        }
    }

    @ReactMethod
    public void scanQr(final Promise promise) {
        // The scanner accepts only QR codes, and startScan returns a task that reports success,
        // cancel or failure.
        final Task scan = GmsBarcodeScanning.getClient(this.context,
                new GmsBarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_QR_CODE).build()).startScan();
        final PromiseCallback onScanned = new PromiseCallback(8, promise);
        final SuccessListener onSuccess = new SuccessListener(6, onScanned);
        final ScanTask task = (ScanTask) scan;
        // All three listeners run on the main thread.
        final Executor executor = TaskExecutors.MAIN_THREAD;
        task.addSuccessListener(executor, onSuccess);
        task.addCancelListener(executor, new TaskFailureListener(promise));
        task.addFailureListener(executor, new TaskFailureListener(promise));
    }

    public static Unit onBarcodeScanned(final Promise promise, final Barcode barcode) {
        return scanResultBody(promise, barcode);
    }

    /**
     * A barcode with no raw value resolves "", the same as a cancelled scan.
     */
    private static Unit scanResultBody(final Promise promise, final Barcode barcode) {
        final String rawValue = barcode.getRawValue();
        promise.resolve(rawValue == null ? "" : rawValue);
        return Unit.INSTANCE;
    }

    public static void deliverScan(final PromiseCallback callback, final Object value) {
        invokeCallbackBody(callback, value);
    }

    /**
     * Passes the scanned value straight to the callback.
     */
    private static void invokeCallbackBody(final Function1 function, final Object value) {
        function.invoke(value);
    }

    public static void onScanCanceled(final Promise promise) {
        scanCanceledBody(promise);
    }

    /**
     * A cancelled scan resolves "" rather than rejecting.
     */
    private static void scanCanceledBody(final Promise promise) {
        promise.resolve("");
    }

    public static void onScanFailed(final Promise promise, final Exception error) {
        scanFailedBody(promise, error);
    }

    /**
     * The error itself is not used. The rejection always has code "qr" and a fixed message.
     */
    private static void scanFailedBody(final Promise promise, final Exception error) {
        promise.reject("qr", "Сканер недоступен: нужны сервисы Google");
    }

    @ReactMethod public void pickFile(final Promise promise) {
        final Activity activity = this.context.getCurrentActivity();
        // The picker needs an activity, so without one the call rejects with "file".
        if (activity == null) {
            promise.reject("file", "Приложение не на экране");
            return;
        }
        // The promise is stored before the picker opens, so it is in place when the result
        // arrives.
        this.filePromise = promise;
        final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        activity.startActivityForResult(intent, DalletoVpnModule.REQUEST_FILE);
    }

    @ReactMethod
    public void clearNativeCrash(final Promise promise) {
        try {
            // The delete result is ignored, so a missing file counts as cleared.
            new File(this.context.getFilesDir(), "last-crash.json").delete();
        } catch (final Throwable ignored) {
        }
        promise.resolve(null);
    }

    @ReactMethod
    public void nativeCrash(final Promise promise) {
        Object crash;
        try {
            // A missing file gives null and a failed read gives a Failure. Both become "".
            final File file = new File(this.context.getFilesDir(), "last-crash.json");
            crash = file.exists() ? FilesKt.readText(file, Charsets.UTF_8) : null;
        } catch (final Throwable error) {
            crash = new Failure(error);
        }
        final String text = (String) (crash instanceof Failure ? null : crash);
        promise.resolve(text != null ? text : "");
    }

    // Периодическая фоновая синхронизация раз в 6 часов при любой сети; 0 — отключить.
    @ReactMethod
    public void setNextSync(final double ms, final Promise promise) {
        // ms is truncated and negatives become 0. For example, 0.5 stores 0 but still counts as
        // enabled, because ms > 0.0 is checked on the raw value.
        final long next = (long) ms;
        DalletoVpnService.nextSyncAt = next < 0L ? 0L : next;
        final Context context = this.context;
        final boolean enabled = ms > 0.0;
        Object outcome;
        try {
            final JobScheduler scheduler = context.getSystemService(JobScheduler.class);
            if (!enabled) {
                // Zero or negative input cancels job 7301 and schedules nothing.
                scheduler.cancel(7301);
                outcome = Unit.INSTANCE;
            } else if (scheduler.getPendingJob(7301) != null) {
                outcome = Unit.INSTANCE;
            } else {
                // A new job runs every 21,600,000 ms (6 h) on any network and is persisted across
                // reboots. The log records whether scheduling succeeded.
                outcome = Log.i("DalletoVpn",
                        "sync job: scheduled ".concat(scheduler.schedule(new JobInfo.Builder(7301,
                                new ComponentName(context, DalletoSyncJob.class))
                                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(21600000L)
                                .setPersisted(true).build()) == JobScheduler.RESULT_SUCCESS ? "ok" : "failed"));
            }
        } catch (final Throwable error) {
            outcome = new Failure(error);
        }
        // Only the exception's class name is logged, and the promise resolves null whether or not
        // the job call worked.
        final Throwable failure = ResultUtils.exceptionOrNull(outcome);
        if (failure != null) {
            Log.w("DalletoVpn", "sync job: ".concat(failure.getClass().getSimpleName()));
        }
        promise.resolve(null);
    }

    @ReactMethod
    public void network(final Promise promise) {
        final ConnectivityManager cm = this.context.getSystemService(ConnectivityManager.class);
        // A metered active network gives "mobile" and any other gives "wifi".
        promise.resolve(cm.isActiveNetworkMetered() ? "mobile" : "wifi");
    }

    @ReactMethod
    public void fetchThrough(final String serversJson, final String url, final String headersJson, final String look, final Promise promise) {
        // Runs on its own thread rather than through background(), so failures reject with code
        // "route" instead of "vpn".
        new Thread(new FetchThroughRunnable(serversJson, promise, url, headersJson, look)).start();
    }

    public static void runFetchThrough(final String serversJson, final Promise promise, final String url,
                                       final String headersJson, final String look) {
        fetchThroughBody(serversJson, promise, url, headersJson, look);
    }

    private static void fetchThroughBody(final String serversJson, final Promise promise, final String url,
                                         final String headersJson, final String look) {
        try {
            // serversJson holds a JSON array of raw server strings, headersJson a JSON object of
            // request headers, and look the probe options string.
            final JSONArray servers = new JSONArray(serversJson);
            final int length = servers.length();
            final List<String> raws = new ArrayList<>(length);
            for (int i = 0; i < length; i++) {
                // Each entry must be a string, since getString fails on non-string values, and a
                // failure rejects the call.
                raws.add(servers.getString(i));
            }
            final JSONObject headers = new JSONObject(headersJson);
            // The probe options come from the look string, and the request goes through the raw
            // servers in the list.
            promise.resolve(ProxyProbeConfig.fetchThroughFirst(raws, url, headers, ProbeOptionsParser.parse(look)));
        } catch (final Exception e) {
            // Any failure, from bad JSON to a network error, rejects with the fixed message
            // "network".
            promise.reject("route", "network");
        }
    }

    @ReactMethod
    public void fetchRoute(final String args, final Promise promise) {
        // Runs on its own thread, so rejections use code "route".
        new Thread(new FetchRouteTask(promise, args, 1)).start();
    }

    public static void runFetchRoute(final Promise promise, final String args) {
        fetchRouteBody(promise, args);
    }

    private static void fetchRouteBody(final Promise promise, final String args) {
        try {
            // The args string must be a JSON object, otherwise the JSONException leads to the
            // "network" rejection.
            promise.resolve(RouteFormatter.fetchRoute(new JSONObject(args)));
        } catch (final Exception error) {
            // Only an IllegalStateException with a message passes its text to JS. For example, an
            // IllegalStateException("blocked") rejects with "blocked", and any other exception
            // rejects with "network".
            final IllegalStateException stateError = error instanceof IllegalStateException
                    ? (IllegalStateException) error : null;
            String message;
            if (stateError == null || (message = stateError.getMessage()) == null) {
                message = "network";
            }
            promise.reject("route", message);
        }
    }

    @ReactMethod
    public void seal(final String data, final Promise promise) {
        // Encryption runs on a background thread, and a failure rejects with "vpn".
        background(promise, new OpenTask(promise, data, 1));
    }

    public static Unit runSeal(final Promise promise, final String data) {
        return sealBody(promise, data);
    }

    // Шифрует строку AES-GCM: "sealed1:" + base64(iv + шифротекст).
    private static Unit sealBody(final Promise promise, final String data) {
        try {
            final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, SealKeyProvider.INSTANCE.secretKey());
            // Cipher.init makes a fresh random IV for GCM encryption, so sealing the same text
            // twice gives different output.
            final byte[] iv = cipher.getIV();
            // In GCM mode doFinal returns the ciphertext with the authentication tag appended.
            final byte[] sealed = cipher.doFinal(data.getBytes(Charsets.UTF_8));
            // The output is "sealed1:" followed by base64 of IV then ciphertext. NO_WRAP keeps it
            // to one line.
            promise.resolve("sealed1:" + Base64.encodeToString(ArraysKt.plus(iv, sealed), Base64.NO_WRAP));
            return Unit.INSTANCE;
        } catch (final Throwable error) {
            throw sneakyThrow(error);
        }
    }

    @ReactMethod
    public void open(final String sealed, final Promise promise) {
        background(promise, new OpenTask(promise, sealed, 0));
    }

    public static Unit runOpen(final Promise promise, final String sealed) {
        return openBody(promise, sealed);
    }

    private static Unit openBody(final Promise promise, final String sealed) {
        // Decoding and decryption are left entirely to SealKeyProvider.open. Any exception it
        // throws reaches background() and becomes a "vpn" rejection.
        promise.resolve(SealKeyProvider.INSTANCE.open(sealed));
        return Unit.INSTANCE;
    }

    // Пробрасывает проверяемые исключения без их объявления.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The cast to T is erased at run time, so any throwable is rethrown without a throws
        // clause. The RuntimeException return type lets callers write "throw sneakyThrow(e)" so
        // the compiler sees the branch end.
        throw (T) thrown;
    }
}
