// Stand-in for the native core (renreNo.RenreNo, a Go library bound with gomobile), which is not in this repository.
// invoke(json) answers the methods the app calls. Every server is an HTTP forward proxy at its host:port: probes,
// speed tests and requests are really sent there as absolute-form HTTP/1.1 requests, for http and https URLs alike.
// The running config and what the app hands to the core are kept for tests to read.
package host;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import renreNo.DialerController;
import renreNo.ProcessFinder;
import renreNo.RenreNo;

@Implements(value = RenreNo.class, isInAndroidSdk = false)
public class ShadowRenreNo {
    // scheme://user@host:port/path?query#name; the host may be a bracketed IPv6 address
    private static final Pattern LINK = Pattern.compile(
            "([a-z][a-z0-9+.-]*)://(?:([^@/?#]*)@)?(\\[[0-9a-f:.]+]|[^\\[\\]@:/?#]+):(\\d{1,5})(?:/[^?#]*)?(?:\\?([^#]*))?(?:#.*)?",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    // Query keys copied into the transport's settings (wsSettings, grpcSettings, ...)
    private static final String[] TRANSPORT_KEYS = {"path", "host", "serviceName", "mode", "headerType"};
    // Requests an urgent ping batch may preempt, and measurements cancelMeasureSpeed may stop
    private static final Set<Exchange> preemptible = ConcurrentHashMap.newKeySet();

    private static JSONObject running;
    private static String target;
    private static int runs;
    private static volatile DialerController dialer;
    private static volatile DialerController listener;
    private static volatile DialerController dnsDialer;
    private static volatile ProcessFinder processFinder;
    private static volatile String dns;
    private static volatile String dnsFallbacks;
    private static volatile int dnsResets;
    private static volatile long boundInterface = -1L;

    @Resetter
    public static synchronized void reset() {
        running = null;
        target = null;
        runs = 0;
        dialer = null;
        listener = null;
        dnsDialer = null;
        processFinder = null;
        dns = null;
        dnsFallbacks = null;
        dnsResets = 0;
        boundInterface = -1L;
    }

    /** The config given to the last runXray, or null when the core is stopped. */
    public static synchronized JSONObject runningConfig() { return running; }

    /** The outbound tag the running balancer sends traffic to. */
    public static synchronized String runningTarget() { return target; }

    /** How many times runXray succeeded. */
    public static synchronized int runCount() { return runs; }

    public static DialerController dialer() { return dialer; }

    public static DialerController listener() { return listener; }

    public static ProcessFinder processFinder() { return processFinder; }

    /** The resolver set by setDNS ("ip:53"), and the controller passed with it; cleared by resetDNS. */
    public static String dns() { return dns; }

    public static DialerController dnsDialer() { return dnsDialer; }

    public static String dnsFallbacks() { return dnsFallbacks; }

    public static int dnsResets() { return dnsResets; }

    public static long boundInterface() { return boundInterface; }

    /**
     * Empty here, whereas the `_init` of a gomobile binding is a native method that sets up the Go
     * package before its first call.
     */
    @Implementation
    protected static void _init() {}

    @Implementation
    protected static String dalletoBuild() {
        return "stand-in/api" + RenreNo.RenreNoAPIVersion;
    }

    @Implementation
    protected static void registerDialerController(DialerController controller) { dialer = controller; }

    @Implementation
    protected static void registerListenerController(DialerController controller) { listener = controller; }

    @Implementation
    protected static void registerProcessFinder(ProcessFinder finder, long unused) { processFinder = finder; }

    @Implementation
    protected static void setDNS(DialerController controller, String server) {
        dnsDialer = controller;
        dns = server;
    }

    @Implementation
    protected static void setDNSFallbacks(String servers) { dnsFallbacks = servers; }

    @Implementation
    protected static void resetDNS() {
        dns = null;
        dnsFallbacks = null;
        dnsResets++;
    }

    @Implementation
    protected static String invoke(String request) {
        try {
            final JSONObject envelope = new JSONObject(request);
            if (envelope.optLong("apiVersion") != RenreNo.RenreNoAPIVersion) {
                throw new IllegalStateException("unsupported apiVersion " + envelope.opt("apiVersion"));
            }
            final JSONObject payload = envelope.optJSONObject("payload");
            final JSONObject data = call(envelope.optString("method"), payload != null ? payload : new JSONObject());
            return "{\"success\":true,\"error\":\"\",\"data\":" + data + "}";
        } catch (Exception e) {
            return "{\"success\":false,\"error\":" + JSONObject.quote(message(e)) + "}";
        }
    }

    private static JSONObject call(String method, JSONObject p) throws Exception {
        switch (method) {
            case "convertShareLinksToXrayJson":
                return convert(p.optString("text"));
            case "pingBatch":
                return pingBatch(p);
            case "pingRunning":
                return pingRunning(p);
            case "measureSpeed":
                return measureSpeed(p);
            case "cancelMeasureSpeed":
                abort(p.optString("group"), "speed test cancelled");
                return new JSONObject();
            case "fetchThrough":
                return fetchThrough(p);
            case "requestThrough":
                return requestThrough(p);
            case "runXray":
                return runXray(new JSONObject(p.getString("xrayJson")));
            case "stopXray":
                synchronized (ShadowRenreNo.class) {
                    running = null;
                    target = null;
                }
                return new JSONObject();
            case "overrideBalancerTarget":
                return overrideBalancerTarget(p.optString("balancerTag"), p.optString("target"));
            case "bindInterface":
                boundInterface = p.optLong("index");
                return new JSONObject();
            default:
                throw new IllegalStateException("unknown method " + method);
        }
    }

    private static JSONObject convert(String text) throws JSONException {
        final String trimmed = text.trim();
        final JSONArray outbounds = new JSONArray();
        if (trimmed.startsWith("{")) {
            final JSONObject json = new JSONObject(trimmed);
            final JSONArray list = json.optJSONArray("outbounds");
            for (int i = 0; list != null && i < list.length(); i++) {
                outbounds.put(list.getJSONObject(i));
            }
            if (list == null) {
                outbounds.put(json);
            }
        } else {
            for (String link : trimmed.split("\\s+")) {
                if (!link.isEmpty()) {
                    outbounds.put(fromLink(link));
                }
            }
        }
        if (outbounds.length() == 0) {
            throw new IllegalStateException("no share link found");
        }
        for (int i = 0; i < outbounds.length(); i++) {
            proxyOf(outbounds.getJSONObject(i));
        }
        return new JSONObject().put("outbounds", outbounds);
    }

    private static JSONObject fromLink(String link) throws JSONException {
        final Matcher m = LINK.matcher(link);
        if (!m.matches() || Integer.parseInt(m.group(4)) == 0 || Integer.parseInt(m.group(4)) > 65535) {
            throw new IllegalStateException("share link without host or port");
        }
        final String scheme = m.group(1).toLowerCase(Locale.ROOT);
        final Map<String, String> query = new LinkedHashMap<>();
        for (String pair : m.group(5) == null ? new String[0] : m.group(5).split("&")) {
            final int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
            }
        }
        final String host = m.group(3).startsWith("[") ? m.group(3).substring(1, m.group(3).length() - 1) : m.group(3);
        final JSONObject settings = new JSONObject().put("address", host).put("port", Integer.parseInt(m.group(4)));
        final String user = m.group(2) == null ? "" : decode(m.group(2));
        if (!user.isEmpty()) {
            settings.put(scheme.equals("vless") || scheme.equals("vmess") ? "id" : "password", user);
        }
        put(settings, "flow", query.get("flow"));
        put(settings, "encryption", query.get("encryption"));
        final String network = query.getOrDefault("type", "tcp");
        final String security = query.getOrDefault("security", "none");
        final JSONObject stream = new JSONObject().put("network", network).put("security", security);
        if (security.equals("tls") || security.equals("reality")) {
            final JSONObject tls = new JSONObject();
            put(tls, "serverName", query.get("sni"));
            put(tls, "fingerprint", query.get("fp"));
            put(tls, "publicKey", query.get("pbk"));
            put(tls, "shortId", query.get("sid"));
            put(tls, "spiderX", query.get("spx"));
            if (query.containsKey("alpn")) {
                tls.put("alpn", new JSONArray(List.of(query.get("alpn").split(","))));
            }
            if ("1".equals(query.get("insecure")) || "1".equals(query.get("allowInsecure"))) {
                tls.put("allowInsecure", true);
            }
            stream.put(security + "Settings", tls);
        }
        final JSONObject transport = new JSONObject();
        for (String key : TRANSPORT_KEYS) {
            put(transport, key, query.get(key));
        }
        if (transport.length() > 0) {
            stream.put(network + "Settings", transport);
        }
        final String protocol = scheme.equals("ss") ? "shadowsocks" : scheme.equals("hy2") ? "hysteria2" : scheme;
        return new JSONObject().put("protocol", protocol).put("settings", settings).put("streamSettings", stream);
    }

    private static JSONObject pingBatch(JSONObject p) throws Exception {
        final boolean urgent = p.optBoolean("urgent");
        if (urgent) {
            abort(null, "probe preempted");
        }
        final JSONArray configs = p.optJSONArray("configs");
        final String url = p.getString("url");
        final int timeoutMs = (int) Math.max(1L, p.optLong("timeout", 10L)) * 1000;
        final List<FutureTask<JSONObject>> probes = new ArrayList<>();
        for (int i = 0; configs != null && i < configs.length(); i++) {
            final JSONObject config = configs.getJSONObject(i);
            final FutureTask<JSONObject> probe = new FutureTask<>(() -> ping(config, null, url, timeoutMs, !urgent));
            probes.add(probe);
            new Thread(probe, "core-ping").start();
        }
        final JSONArray results = new JSONArray();
        for (FutureTask<JSONObject> probe : probes) {
            results.put(probe.get());
        }
        return new JSONObject().put("results", results);
    }

    private static JSONObject pingRunning(JSONObject p) throws Exception {
        final JSONObject config;
        String tag = p.optString("outboundTag");
        synchronized (ShadowRenreNo.class) {
            if (running == null) {
                throw new IllegalStateException("xray is not running");
            }
            config = running;
            if (tag.isEmpty() || isBalancer(config, tag)) {
                tag = target;
            }
        }
        final JSONObject result = ping(config, tag, p.getString("url"), (int) Math.max(1L, p.optLong("timeout", 10L)) * 1000, false);
        if (!result.getBoolean("success")) {
            throw new IllegalStateException(result.getString("error"));
        }
        return new JSONObject().put("delay", result.getLong("delay"));
    }

    /** One GET through the proxy of a config's outbound: {success, delay ms, error}; never throws. */
    private static JSONObject ping(JSONObject config, String tag, String url, int timeoutMs, boolean canPreempt) {
        final Exchange exchange = new Exchange(canPreempt, null);
        final long start = System.nanoTime();
        final Map<String, Object> result = new LinkedHashMap<>();
        try {
            final JSONObject xray = config.has("xrayJson") ? new JSONObject(config.getString("xrayJson")) : config;
            exchange.send(outbound(xray, tag != null ? tag : config.optString("outboundTag")), "GET", url, null, null, timeoutMs);
            if (exchange.status / 100 != 2) {
                throw new IOException("HTTP " + exchange.status);
            }
            result.put("success", true);
            result.put("delay", Math.max(1L, (System.nanoTime() - start) / 1_000_000L));
        } catch (Exception e) {
            result.put("success", false);
            result.put("delay", -1L);
            result.put("error", exchange.aborted != null ? exchange.aborted : message(e));
        } finally {
            exchange.close();
        }
        return new JSONObject(result);
    }

    private static JSONObject measureSpeed(JSONObject p) throws Exception {
        final long limitMs = Math.max(1L, p.optLong("seconds", 3L)) * 1000L;
        final Exchange exchange = new Exchange(true, p.optString("group"));
        final long start = System.currentTimeMillis();
        try {
            exchange.send(outbound(p), "GET", p.getString("url"), null, null, (int) limitMs);
            if (exchange.status / 100 != 2) {
                throw new IOException("speed test: HTTP " + exchange.status);
            }
            try {
                exchange.readBody(null, p.optLong("maxBytes", Long.MAX_VALUE), start + limitMs);
            } catch (SocketTimeoutException e) {
                if (exchange.received == 0) {
                    throw e;
                }
            }
            if (exchange.aborted != null) {
                throw new IOException(exchange.aborted);
            }
            return new JSONObject().put("bytes", exchange.received).put("millis", Math.max(1L, System.currentTimeMillis() - start));
        } catch (IOException e) {
            throw exchange.failure(e);
        } finally {
            exchange.close();
        }
    }

    private static JSONObject fetchThrough(JSONObject p) throws Exception {
        final Exchange exchange = new Exchange(true, null);
        try {
            exchange.send(outbound(p), "GET", p.getString("url"), p.optJSONObject("headers"), null,
                    (int) Math.max(1L, p.optLong("seconds", 15L)) * 1000);
            final ByteArrayOutputStream body = new ByteArrayOutputStream();
            exchange.readBody(body, Long.MAX_VALUE, Long.MAX_VALUE);
            return new JSONObject().put("status", exchange.status).put("body", body.toString("UTF-8"));
        } catch (IOException e) {
            throw exchange.failure(e);
        } finally {
            exchange.close();
        }
    }

    private static JSONObject requestThrough(JSONObject p) throws Exception {
        final long maxBytes = p.optLong("maxBytes", 12_582_912L);
        final byte[] body = p.has("body") ? Base64.getDecoder().decode(p.getString("body")) : null;
        final Exchange exchange = new Exchange(true, null);
        try {
            exchange.send(outbound(p), p.optString("method", "POST"), p.getString("url"), p.optJSONObject("headers"), body,
                    (int) p.optLong("timeoutMs", 15_000L));
            final ByteArrayOutputStream received = new ByteArrayOutputStream();
            if (exchange.readBody(received, maxBytes + 1, Long.MAX_VALUE) > maxBytes) {
                throw new IllegalStateException("response larger than maxBytes");
            }
            return new JSONObject().put("status", exchange.status).put("headers", new JSONObject(exchange.headers))
                    .put("body", received.toString("UTF-8"));
        } catch (IOException e) {
            throw exchange.failure(e);
        } finally {
            exchange.close();
        }
    }

    private static synchronized JSONObject runXray(JSONObject config) throws JSONException {
        final JSONArray outbounds = config.optJSONArray("outbounds");
        if (outbounds == null || outbounds.length() == 0) {
            throw new IllegalStateException("config has no outbounds");
        }
        final JSONArray balancers = config.optJSONObject("routing") != null
                ? config.getJSONObject("routing").optJSONArray("balancers") : null;
        final JSONArray selector = balancers != null && balancers.length() > 0
                ? balancers.getJSONObject(0).optJSONArray("selector") : null;
        // The first selector entry is used as an exact outbound tag. Xray instead matches selector
        // entries as tag prefixes and lets the balancer's strategy pick among the matching
        // outbounds.
        final String first = selector != null && selector.length() > 0 ? selector.getString(0)
                : outbounds.getJSONObject(0).optString("tag");
        // Unlike Xray, which would start the config's inbounds and routing, this only checks that
        // the chosen outbound names a server and records the config. No port is opened and no
        // traffic is routed.
        proxyOf(outbound(config, first));
        running = config;
        target = first;
        runs++;
        return new JSONObject();
    }

    private static synchronized JSONObject overrideBalancerTarget(String balancer, String tag) throws JSONException {
        if (running == null) {
            throw new IllegalStateException("xray is not running");
        }
        if (!isBalancer(running, balancer)) {
            throw new IllegalStateException("unknown balancer " + balancer);
        }
        if (tag.isEmpty() || find(running, tag) == null) {
            throw new IllegalStateException("unknown outbound tag " + tag);
        }
        target = tag;
        return new JSONObject();
    }

    private static boolean isBalancer(JSONObject config, String tag) throws JSONException {
        final JSONObject routing = config.optJSONObject("routing");
        final JSONArray balancers = routing != null ? routing.optJSONArray("balancers") : null;
        for (int i = 0; balancers != null && i < balancers.length(); i++) {
            if (tag.equals(balancers.getJSONObject(i).optString("tag"))) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject outbound(JSONObject p) throws JSONException {
        return outbound(new JSONObject(p.getString("xrayJson")), p.optString("outboundTag"));
    }

    private static JSONObject outbound(JSONObject config, String tag) throws JSONException {
        final JSONObject outbound = find(config, tag);
        if (outbound == null) {
            throw new IllegalStateException("no outbound tagged " + tag);
        }
        return outbound;
    }

    /** The outbound with that tag; a blank tag means the first one. */
    private static JSONObject find(JSONObject config, String tag) throws JSONException {
        final JSONArray outbounds = config.optJSONArray("outbounds");
        for (int i = 0; outbounds != null && i < outbounds.length(); i++) {
            final JSONObject outbound = outbounds.getJSONObject(i);
            if (tag == null || tag.isEmpty() || tag.equals(outbound.optString("tag"))) {
                return outbound;
            }
        }
        return null;
    }

    /** The server of an outbound: settings.address/port, or the first of settings.vnext or settings.servers. */
    private static InetSocketAddress proxyOf(JSONObject outbound) throws JSONException {
        final JSONObject settings = outbound.optJSONObject("settings");
        JSONObject server = settings;
        if (settings != null && !settings.has("address")) {
            final JSONArray list = settings.has("vnext") ? settings.optJSONArray("vnext") : settings.optJSONArray("servers");
            server = list != null && list.length() > 0 ? list.getJSONObject(0) : null;
        }
        final String host = server != null ? server.optString("address") : "";
        final int port = server != null ? server.optInt("port") : 0;
        if (host.isEmpty() || port <= 0 || port > 65535) {
            throw new IllegalStateException("outbound without address or port");
        }
        return InetSocketAddress.createUnresolved(host, port);
    }

    /** Fails the preemptible requests of a speed-test group (all of them for a null group) with the reason. */
    private static void abort(String group, String reason) {
        for (Exchange exchange : preemptible) {
            if (group == null || group.equals(exchange.group)) {
                exchange.abort(reason);
            }
        }
    }

    private static void put(JSONObject object, String key, String value) throws JSONException {
        if (value != null && !value.isEmpty()) {
            object.put(key, value);
        }
    }

    private static String decode(String value) {
        return URLDecoder.decode(value.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static String message(Exception e) {
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }

    /** One HTTP request through a proxy server; abort() closes its socket so that it fails with the reason. */
    private static final class Exchange implements Closeable {
        final String group;
        final Socket socket = new Socket();
        final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        volatile String aborted;
        int status;
        long received;
        private InputStream in;
        private boolean head;

        Exchange(boolean canPreempt, String group) {
            this.group = group;
            if (canPreempt) {
                preemptible.add(this);
            }
        }

        /** Sends the request to the outbound's server and reads the status line and the headers. */
        void send(JSONObject outbound, String method, String url, JSONObject extra, byte[] body, int timeoutMs)
                throws IOException, JSONException {
            // Every outbound is reached as a plain HTTP forward proxy at its address and port. Its
            // protocol, id or password, and streamSettings (TLS, REALITY, transport) are never
            // read, whereas Xray would speak the outbound's own protocol to that server.
            final InetSocketAddress proxy = proxyOf(outbound);
            socket.connect(new InetSocketAddress(proxy.getHostString(), proxy.getPort()), timeoutMs);
            socket.setSoTimeout(timeoutMs);
            final StringBuilder request = new StringBuilder(method).append(' ').append(url).append(" HTTP/1.1\r\n");
            final Map<String, String> sent = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (Iterator<String> it = extra != null ? extra.keys() : Collections.emptyIterator(); it.hasNext(); ) {
                final String name = it.next();
                sent.put(name, extra.getString(name));
            }
            sent.putIfAbsent("Host", URI.create(url).getRawAuthority());
            if (body != null) {
                sent.put("Content-Length", String.valueOf(body.length));
            }
            sent.put("Connection", "close");
            sent.forEach((name, value) -> request.append(name).append(": ").append(value).append("\r\n"));
            final OutputStream out = socket.getOutputStream();
            out.write(request.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
            if (body != null) {
                out.write(body);
            }
            out.flush();
            in = socket.getInputStream();
            final String[] statusLine = readLine().split(" ", 3);
            if (statusLine.length < 2 || !statusLine[0].startsWith("HTTP/")) {
                throw new IOException("bad response from the server");
            }
            status = Integer.parseInt(statusLine[1]);
            head = method.equals("HEAD");
            for (String line = readLine(); !line.isEmpty(); line = readLine()) {
                final int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.merge(line.substring(0, colon).trim(), line.substring(colon + 1).trim(), (a, b) -> a + ", " + b);
                }
            }
        }

        /** Reads the body into sink (when given) until its end, maxBytes or the deadline; returns the bytes read. */
        long readBody(OutputStream sink, long maxBytes, long deadline) throws IOException {
            if (head || status / 100 == 1 || status == 204 || status == 304) {
                return 0;
            }
            final boolean chunked = "chunked".equalsIgnoreCase(headers.get("Transfer-Encoding"));
            final String length = headers.get("Content-Length");
            long left = chunked ? 0 : length != null ? Long.parseLong(length.trim()) : Long.MAX_VALUE;
            final byte[] buffer = new byte[16384];
            while (received < maxBytes && System.currentTimeMillis() < deadline) {
                if (chunked && left == 0) {
                    if (received > 0) {
                        readLine();
                    }
                    left = Long.parseLong(readLine().split(";")[0].trim(), 16);
                    if (left == 0) {
                        break;
                    }
                }
                final int n = in.read(buffer, 0, (int) Math.min(buffer.length, Math.min(left, maxBytes - received)));
                if (n < 0) {
                    if (chunked || length != null) {
                        throw new EOFException("body cut short");
                    }
                    break;
                }
                if (sink != null) {
                    sink.write(buffer, 0, n);
                }
                received += n;
                left -= n;
                if (!chunked && left == 0) {
                    break;
                }
            }
            return received;
        }

        private String readLine() throws IOException {
            final ByteArrayOutputStream line = new ByteArrayOutputStream();
            for (int c = in.read(); c != '\n'; c = in.read()) {
                if (c < 0) {
                    throw new EOFException("the server closed the connection");
                }
                line.write(c);
            }
            return line.toString("UTF-8").trim();
        }

        void abort(String reason) {
            aborted = reason;
            close();
        }

        Exception failure(IOException e) {
            return aborted != null ? new IllegalStateException(aborted) : e;
        }

        @Override
        public void close() {
            preemptible.remove(this);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
