/*
 * Builds Xray core configurations from share links and runs probes through the core: latency
 * pings, ranking by delay, throughput tests and single HTTP fetches. Every core call goes through
 * callXray, which wraps a method name and payload into a JSON request and turns a failed reply
 * into a CoreException. Share links are first converted to outbounds by parseShareLink and then
 * adjusted by applyFingerprint, applyMux and applyFinalmask. Probes use a single outbound tagged
 * 'probe', while buildConfig tags them 'proxy' or 'spare-N' inside the full VPN config. Speed
 * tests share groupCounters: cancelSpeedTest bumps a group's generation, and measureSpeed stops
 * once the generation it was given no longer matches.
 */
package unnamed;

import android.util.Log;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.regex.Pattern;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IndexedValue;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function1;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import renreNo.RenreNo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ProxyProbeConfig {
    // How many links one ping batch holds (the size was not kept).
    public static final int BATCH_SIZE = 10;
    /**
     * Placed in the direct rule that buildConfig adds after the IPv6 block and before the probe
     * hosts and user routes.
     */
    public static final List blankTags = CollectionsKt.listOf(new String[]{"", "", "", "", "", "", "", ""});
    /**
     * Tried in order by measureSpeed. A later URL is used only when an earlier one failed for a
     * reason other than cancellation, or was preempted three times.
     */
    public static final List speedTestUrls = CollectionsKt.listOf(new String[]{"https://speed.cloudflare.com/__down?bytes=8000000", "https://proof.ovh.net/files/10Mb.dat"});
    // Current generation per speed-test group; bumping it stops running measurements of that group.
    public static final ConcurrentHashMap groupCounters = new ConcurrentHashMap();
    /**
     * Query parameters whose decoded values are echoed into the rejection summary in
     * parseShareLink, in this order; all other keys are listed by name only.
     */
    public static final List queryKeys = CollectionsKt.listOf(new String[]{"type", "security", "flow", "", "mode", "headerType", "alpn", "", "insecure", "allowInsecure"});

    /**
     * Writes the fingerprint into whichever of tlsSettings and realitySettings already exist under
     * streamSettings, overwriting any value there. An empty fingerprint or a missing
     * streamSettings leaves the outbound unchanged, and nothing is created, so an outbound without
     * TLS or REALITY settings gets no fingerprint.
     */
    public static void applyFingerprint(String fingerprint, JSONObject outbound) throws JSONException {
        if (fingerprint.length() != 0) {
            JSONObject streamSettings = outbound.optJSONObject("streamSettings");
            if (streamSettings != null) {
                Iterator iterator = CollectionsKt.listOf(new String[]{"tlsSettings", "realitySettings"}).iterator();
                while (iterator.hasNext()) {
                    JSONObject securitySettings = streamSettings.optJSONObject((String) iterator.next());
                    if (securitySettings != null) {
                        securitySettings.put("fingerprint", fingerprint);
                    }
                }
            }
        }
    }

    /**
     * Adds finalmask entries to the outbound's streamSettings: a TLS ClientHello fragment rule on
     * TCP when fragmentLevel is positive, and a UDP noise rule when noise is requested and the
     * transport qualifies. streamSettings is created even when neither applies, while finalmask is
     * created only when something will go into it.
     */
    public static void applyFinalmask(JSONObject outbound, int fragmentLevel, boolean noise) throws JSONException {
        JSONObject streamSettings = outbound.optJSONObject("streamSettings");
        if (streamSettings == null) {
            streamSettings = new JSONObject();
            outbound.put("streamSettings", streamSettings);
        }
        String network = streamSettings.optString("network");
        // Noise is only added for these transports
        boolean noiseTransport = Objects.equals(network, "hysteria") || Objects.equals(network, "") || Objects.equals(network, "");
        // Example: fragmentLevel 0 with noise on a hysteria network creates finalmask with only a
        // udp list; fragmentLevel 0 with noise false leaves finalmask untouched.
        if (fragmentLevel > 0 || noise && noiseTransport) {
            JSONObject finalmask = streamSettings.optJSONObject("finalmask");
            if (finalmask == null) {
                finalmask = new JSONObject();
                streamSettings.put("finalmask", finalmask);
            }
            if (fragmentLevel > 0) {
                // Level 1 keeps delay 10-20, while level 2 or more sets length 1-5 and delay 1-3.
                boolean heavy = fragmentLevel > 1;
                JSONObject fragmentSettings = new JSONObject().put("packets", "tlshello")
                        .put("length", heavy ? "1-5" : "").put("delay", heavy ? "1-3" : "10-20");
                JSONArray tcp = finalmask.optJSONArray("tcp");
                if (tcp == null) {
                    tcp = new JSONArray();
                }
                // Replace any existing fragment entry
                JSONArray keptTcp = new JSONArray();
                int length = tcp.length();
                for (int i = 0; i < length; i++) {
                    JSONObject entry = tcp.getJSONObject(i);
                    if (!Objects.equals(entry.optString("type"), "fragment")) {
                        keptTcp.put(entry);
                    }
                }
                // Appending after the kept entries means repeated calls leave exactly one fragment
                // entry, at the end of the tcp list.
                finalmask.put("tcp", keptTcp.put(new JSONObject().put("type", "fragment").put("settings", fragmentSettings)));
            }
            if (noise && noiseTransport) {
                JSONObject noiseEntry = new JSONObject().put("rand", "10-20").put("delay", "10-16");
                JSONArray udp = finalmask.optJSONArray("udp");
                // Unlike tcp, the udp list is appended to as found, so existing entries stay in
                // place.
                finalmask.put("udp",
                        (udp == null ? new JSONArray() : udp)
                        .put(new JSONObject().put("type", "noise")
                        .put("settings", new JSONObject().put("noise", new JSONArray().put(noiseEntry)))));
            }
        }
    }

    /**
     * Enables mux with 8 streams and 16 XUDP streams and rejects proxied UDP to port 443. It is
     * skipped when the outbound's JSON text contains 'vision' anywhere (case-sensitive, for
     * example in a flow value) or when its network matches the excluded value. A missing
     * streamSettings compares as null, so mux is applied in that case.
     */
    public static void applyMux(JSONObject outbound) throws JSONException {
        if (!StringsKt.contains(outbound.toString(), "vision", false)) {
            JSONObject streamSettings = outbound.optJSONObject("streamSettings");
            if (!Objects.equals(streamSettings != null ? streamSettings.optString("network") : null, "")) {
                outbound.put("",
                        new JSONObject().put("enabled", true).put("concurrency", 8).put("xudpConcurrency", 16)
                        .put("xudpProxyUDP443", "reject"));
            }
        }
    }

    /** Pings all links in one batch; returns the delay per link, -1 where the link failed. */
    public static ArrayList pingBatch(List links, int timeout, ProbeOptions opts, boolean urgent) {
        try {
            // Each link becomes a 'probe'-tagged outbound, or null when the core cannot parse it;
            // the list keeps the input order.
            ArrayList outbounds = new ArrayList(CollectionsKt.collectionSizeOrDefault(links, 10));
            Iterator iterator = links.iterator();
            while (iterator.hasNext()) {
                outbounds.add(buildProbeOutbound((String) iterator.next(), opts));
            }
            // Pairs each non-null outbound with its position in links, so results can be written
            // back to the right slot after failed parses are dropped.
            ArrayList parsed = new ArrayList();
            Iterator outboundIterator = outbounds.iterator();
            int index = 0;
            while (outboundIterator.hasNext()) {
                int nextIndex = index + 1;
                if (index < 0) {
                    CollectionsKt.throwIndexOverflow();
                    throw null;
                }
                IndexedValue item = new IndexedValue(index, outboundIterator.next());
                if (item.getValue() != null) {
                    parsed.add(item);
                }
                index = nextIndex;
            }
            // Every slot starts at -1, so links that fail to parse and links without a successful
            // result both report -1.
            int size = links.size();
            ArrayList delays = new ArrayList(size);
            for (int i = 0; i < size; i++) {
                delays.add(Long.valueOf(-1L));
            }
            // When nothing parsed, the core is not called and the list of -1 values is returned as
            // is.
            if (!parsed.isEmpty()) {
                JSONArray configs = new JSONArray();
                for (Object o : parsed) {
                    JSONObject outbound = (JSONObject) ((IndexedValue) o).getValue();
                    // Each config is a standalone core JSON holding the single probe outbound. The
                    // core pings generate_204 through it with the given timeout, and urgent is
                    // passed through unchanged.
                    JSONObject xrayJson = new JSONObject().put("outbounds", new JSONArray().put(outbound));
                    configs.put(new JSONObject().put("xrayJson", xrayJson.toString()).put("outboundTag", "probe"));
                }
                JSONObject request = new JSONObject().put("configs", configs).put("timeout", timeout)
                        .put("url", "https://www.gstatic.com/generate_204").put("urgent", urgent);
                // A CoreException from callXray is rethrown through sneakyThrow rather than turned
                // into -1 values.
                JSONArray results = callXray("pingBatch", request).optJSONArray("results");
                if (results == null) {
                    results = new JSONArray();
                }
                int resultIndex = 0;
                // Results are matched to parsed by position: results[k] belongs to the k-th parsed
                // link. Example: links [a, b, c] with b unparsable gives parsed [(0, a), (2, c)].
                // results[0] then fills delays[0] and results[1] fills delays[2], leaving
                // delays[1] at -1. A missing or unsuccessful result keeps -1, and a success
                // without a delay field also yields -1.
                for (Object o : parsed) {
                    int nextIndex = resultIndex + 1;
                    if (resultIndex < 0) {
                        CollectionsKt.throwIndexOverflow();
                        throw null;
                    }
                    IndexedValue item = (IndexedValue) o;
                    JSONObject result = results.optJSONObject(resultIndex);
                    if (result != null && result.optBoolean("success")) {
                        delays.set(item.getIndex(), result.optLong("delay", -1L));
                    }
                    resultIndex = nextIndex;
                }
            }
            return delays;
        } catch (Throwable thrown) {
            // Any Throwable, including a checked JSONException, leaves the method unwrapped.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Builds the full VPN configuration for the tun device tunFd and returns its JSON text
     * together with the tag given to each parsed link. The first server must be present and
     * parseable: it becomes the 'proxy' outbound, and every other distinct link that parses
     * becomes 'spare-<index>'. Routing rules are assembled in a fixed order, followed by the user
     * routes and a final catch-all to the default outbound. The DNS section is chosen by one of
     * three mutually exclusive modes.
     */
    public static CoreConfig buildConfig(List servers, int tunFd, VpnOptions params, String xrayLocationAsset, Function1 resolveDomainIps, Integer dnsProxyPort) {
        try {
            String defaultOutbound = params.defaultOutbound;
            JSONArray routes = params.routes;
            boolean ipv6Enabled = params.ipv6;
            boolean dnsOverProxy = params.dnsOverProxy;
            String dnsHost = params.dns;
            // An empty list or a null first element stops the build here; later nulls are just
            // filtered out below.
            String firstServer = (String) CollectionsKt.firstOrNull(servers);
            if (firstServer == null) {
                throw new IllegalStateException("Нет серверов");
            }
            JSONArray outbounds = new JSONArray();
            Map tagsByLink = new LinkedHashMap();
            // Duplicates are removed before numbering, and index also counts unparsable links, so
            // spare numbers can skip. Example: [A, B, B, C] with B unparsable gives A the tag
            // 'proxy' and C the tag 'spare-2'.
            Iterator it = CollectionsKt.distinct(CollectionsKt.filterNotNull(servers)).iterator();
            int index = 0;
            while (true) {
                // Reset on every pass, so only the first server keeps 'proxy'; distinct ensures it
                // appears once.
                String tag = "proxy";
                if (!it.hasNext()) {
                    break;
                }
                Object next = it.next();
                int nextIndex = index + 1;
                if (index < 0) {
                    CollectionsKt.throwIndexOverflow();
                    throw null;
                }
                String link = (String) next;
                JSONObject parsedOutbound = parseShareLink(link);
                if (parsedOutbound == null) {
                    // Other unparsable links are skipped and get no entry in tagsByLink;
                    // parseShareLink has already logged them.
                    if (link.equals(firstServer)) {
                        throw new IllegalStateException("Не удалось разобрать сервер");
                    }
                } else {
                    if (!link.equals(firstServer)) {
                        tag = "spare-" + index;
                    }
                    // The parsed outbound is copied through its JSON text, so tagging and the
                    // apply steps below do not alter the object that parseShareLink returned.
                    JSONObject outbound = new JSONObject(parsedOutbound.toString()).put("tag", tag);
                    applyFingerprint(params.fingerprint, outbound);
                    if (params.muxEnabled) {
                        applyMux(outbound);
                    }
                    applyFinalmask(outbound, params.bypassLevel, params.noise);
                    outbounds.put(outbound);
                    tagsByLink.put(link, tag);
                }
                index = nextIndex;
            }
            JSONArray proxyDomains;
            // Split DNS is considered only when DNS does not go through the proxy and unmatched
            // traffic goes direct. In that case the domains of every route sent to 'proxy' are
            // gathered for the DNS server that resolves through the tunnel.
            if (dnsOverProxy || !defaultOutbound.equals("direct")) {
                proxyDomains = new JSONArray();
            } else {
                // Domains routed through the proxy while everything else goes direct
                proxyDomains = new JSONArray();
                int length = routes.length();
                for (int i = 0; i < length; i++) {
                    JSONObject route = routes.optJSONObject(i);
                    if (route != null && Objects.equals(route.optString("outbound"), "proxy")) {
                        JSONArray domains = route.optJSONArray("domain");
                        if (domains != null) {
                            int domainCount = domains.length();
                            for (int j = 0; j < domainCount; j++) {
                                proxyDomains.put(domains.getString(j));
                            }
                        }
                    }
                }
            }
            boolean splitDns = proxyDomains.length() > 0;
            // IP-matched DNS is attempted only when a DNS proxy port was supplied, and
            // resolveDnsIps may still return null.
            List expectIps = dnsProxyPort != null ? resolveDnsIps(params, resolveDomainIps) : null;
            // The dns outbound is needed whenever any of the three DNS modes is active; the rules
            // below send port 53 traffic to it.
            if (dnsOverProxy || splitDns || expectIps != null) {
                outbounds.put(new JSONObject().put("tag", "dns-out").put("protocol", "dns"));
            }
            // 'direct' and 'block' always exist, since the rules below and the user routes may
            // name them.
            outbounds.put(new JSONObject().put("tag", "direct").put("protocol", "freedom")).put(new JSONObject().put("tag", "block").put("protocol", "blackhole"));
            // Order matters because the core applies the first matching rule: DNS rules come
            // first, then the IPv6 block, the direct list, the probe hosts, the user routes, and
            // the default last.
            JSONArray rules = new JSONArray();
            // dnsOverProxy takes precedence over split DNS, which takes precedence over IP
            // matching; the same order picks the dns section further down.
            if (dnsOverProxy) {
                rules.put(newFieldRule().put("port", "53").put("outboundTag", "dns-out"));
                rules.put(routeTo("proxy", newFieldRule().put("inboundTag", new JSONArray().put("dns-internal"))));
            } else if (splitDns) {
                // In split mode, internal DNS queries to port 443 (the DoH server) leave through
                // the proxy, and all other internal DNS queries go direct.
                rules.put(routeTo("proxy", newFieldRule().put("inboundTag", new JSONArray().put("dns-internal")).put("port", "443")));
                rules.put(newFieldRule().put("inboundTag", new JSONArray().put("dns-internal")).put("outboundTag", "direct"));
                rules.put(newFieldRule().put("inboundTag", new JSONArray().put("")).put("port", "53").put("outboundTag", "dns-out"));
            } else if (expectIps != null) {
                rules.put(newFieldRule().put("inboundTag", new JSONArray().put("dns-internal")).put("", new JSONArray().put("")).put("outboundTag", "direct"));
                rules.put(routeTo("proxy", newFieldRule().put("inboundTag", new JSONArray().put("dns-internal"))));
                rules.put(newFieldRule().put("inboundTag", new JSONArray().put("")).put("", new JSONArray().put("")).put("port", "853").put("outboundTag", "block"));
                rules.put(newFieldRule().put("inboundTag", new JSONArray().put("")).put("port", "53").put("outboundTag", "dns-out"));
            }
            // With IPv6 off, every ::/0 destination is sent to the blackhole outbound.
            if (!ipv6Enabled) {
                rules.put(newFieldRule().put("", new JSONArray().put("::/0")).put("outboundTag", "block"));
            }
            rules.put(newFieldRule().put("", new JSONArray(blankTags)).put("outboundTag", "direct"));
            // The hosts used by connectivity checks always go through the proxy, ahead of any user
            // route that might send them elsewhere.
            rules.put(routeTo("proxy", newFieldRule().put("domain", new JSONArray().put("full:www.gstatic.com").put("full:cp.cloudflare.com"))));
            int routeCount = routes.length();
            // Each route becomes one rule aimed at its outbound, with 'proxy' mapped to the 'auto'
            // balancer by routeTo. getString throws when a route has no outbound, which fails the
            // whole build.
            for (int i = 0; i < routeCount; i++) {
                JSONObject route = routes.getJSONObject(i);
                JSONObject fieldRule = newFieldRule();
                String outboundName = route.getString("outbound");
                JSONObject rule = routeTo(outboundName, fieldRule);
                JSONArray domains = route.optJSONArray("domain");
                if (domains != null) {
                    rule.put("domain", domains);
                }
                JSONArray ipEntries = route.optJSONArray("");
                // Entries matching RegexRegistry.HOST_ENTRY have capture group 1 resolved through
                // resolveDomainIps, with a null answer treated as no addresses; other entries are
                // kept as written.
                if (ipEntries != null) {
                    Regex hostEntry = RegexRegistry.HOST_ENTRY;
                    int entryCount = ipEntries.length();
                    ArrayList entries = new ArrayList(entryCount);
                    for (int j = 0; j < entryCount; j++) {
                        entries.add(ipEntries.getString(j));
                    }
                    ArrayList resolved = new ArrayList();
                    for (Object o : entries) {
                        String entry = (String) o;
                        MatchResult find = hostEntry.find(entry, 0);
                        List list;
                        if (find != null) {
                            list = (List) resolveDomainIps.invoke(find.getGroupValues().get(1));
                            if (list == null) {
                                list = CollectionsKt.emptyList();
                            }
                        } else {
                            list = CollectionsKt.listOfNotNull(entry);
                        }
                        CollectionsKt.addAll(resolved, list);
                    }
                    // When no address remains, the whole route is skipped, including its domains
                    // and port, so it produces no rule at all.
                    if (resolved.isEmpty()) {
                        resolved = null;
                    }
                    if (resolved == null) {
                        continue;
                    }
                    rule.put("", new JSONArray(resolved));
                }
                // An empty port is left out rather than written as an empty string.
                String port = route.optString("port");
                if (port.length() <= 0) {
                    port = null;
                }
                if (port != null) {
                    rule.put("port", port);
                }
                rules.put(rule);
            }
            // The final catch-all sends remaining traffic to the default outbound, so it must stay
            // after the user routes.
            rules.put(routeTo(defaultOutbound, newFieldRule().put("inboundTag", new JSONArray().put(""))));
            // Sniffing with routeOnly lets rules match sniffed HTTP, TLS and QUIC domains without
            // changing the destination the core connects to.
            JSONObject inbound = new JSONObject().put("tag", "").put("protocol", "")
                    .put("settings", new JSONObject().put("name", "").put("", params.mtu))
                    .put("sniffing", new JSONObject().put("enabled", params.sniffingEnabled).put("destOverride", new JSONArray().put("http").put("tls").put("quic")).put("routeOnly", true));
            // The tun file descriptor is passed to the core through env as a decimal string.
            JSONObject env = new JSONObject().put("", String.valueOf(tunFd));
            if (params.setAssetLocation && xrayLocationAsset != null) {
                env.put("xray.location.asset", xrayLocationAsset);
            }
            JSONObject config = new JSONObject().put("env", env).put("log", new JSONObject().put("access", "none").put("loglevel", "none")).put("inbounds", new JSONArray().put(inbound)).put("outbounds", outbounds).put("routing", new JSONObject().put("domainStrategy", "").put("rules", rules).put("balancers", new JSONArray().put(new JSONObject().put("tag", "auto").put("selector", new JSONArray().put("proxy")))));
            // DNS over proxy queries DoH at dnsHost as given. The other two modes first pass the
            // host through sanitizeDnsHost and keep the raw host as a later server. queryStrategy
            // follows the IPv6 setting.
            if (dnsOverProxy) {
                config.put("dns", new JSONObject().put("tag", "dns-internal").put("servers", new JSONArray().put("https://" + dnsHost + "/dns-query")).put("queryStrategy", ipv6Enabled ? "UseIP" : ""));
            } else if (splitDns) {
                // In split mode the DoH server answers only proxyDomains, without fallback, and
                // disableFallbackIfMatch keeps matched names away from the plain server.
                config.put("dns", new JSONObject().put("tag", "dns-internal").put("servers", new JSONArray().put(new JSONObject().put("address", "https://" + sanitizeDnsHost(dnsHost) + "/dns-query").put("domains", proxyDomains).put("skipFallback", true)).put(dnsHost)).put("disableFallbackIfMatch", true).put("queryStrategy", ipv6Enabled ? "UseIP" : ""));
            } else if (expectIps != null && dnsProxyPort != null) {
                String dohUrl = "https://" + sanitizeDnsHost(dnsHost) + "/dns-query";
                // The first server uses the local DNS proxy port for params.dnsDomains, accepts
                // only answers within expectIps, and times out after 1500 ms; the DoH URL and the
                // plain host follow it.
                config.put("dns", new JSONObject().put("tag", "dns-internal").put("servers", new JSONArray().put(new JSONObject().put("address", "").put("port", dnsProxyPort.intValue()).put("domains", new JSONArray(params.dnsDomains)).put("expectIPs", new JSONArray(expectIps)).put("skipFallback", true).put("timeoutMs", 1500)).put(dohUrl).put(dnsHost)).put("queryStrategy", ipv6Enabled ? "UseIP" : ""));
            }
            return new CoreConfig(config.toString(), tagsByLink);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Sends one request to the core through RenreNo.invoke as a JSON envelope with apiVersion 3,
     * the method name and the payload, then parses the reply. A reply without success true raises
     * a CoreException carrying the core's error text, or a default naming the method; only the
     * method name is logged. On success the data object is returned, or an empty object when it is
     * absent, so callers can use opt lookups without null checks. Reply text that is not valid
     * JSON raises JSONException.
     */
    public static JSONObject callXray(String method, JSONObject payload) throws JSONException {
        JSONObject request = new JSONObject().put("apiVersion", 3).put("method", method).put("payload", payload);
        JSONObject response = new JSONObject(RenreNo.invoke(request.toString()));
        if (!response.optBoolean("success")) {
            String error = response.optString("error", "xray: " + method + " failed");
            Log.w("DalletoVpn", method.concat(" failed"));
            throw new CoreException(error);
        }
        JSONObject data = response.optJSONObject("data");
        return data == null ? new JSONObject() : data;
    }

    /**
     * Stops a speed-test group in two ways. Bumping its generation makes measureSpeed loops
     * holding the old value return 0 before their next attempt, and the core is asked to cancel
     * in-flight measurements. The counter goes from absent to 1, or up by 1. Failures of the core
     * call are ignored, so the counter bump still takes effect alone.
     */
    public static void cancelSpeedTest(String group) {
        Integer one = 1;
        BiFunction<Integer, Integer, Integer> increment = Integer::sum;
        groupCounters.merge(group, one, increment);
        try {
            callXray("cancelMeasureSpeed", new JSONObject().put("group", group));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Fetches url with the given headers through the servers in order and returns the core's data
     * object, as JSON text, from the first server that succeeds. Unparsable links are skipped. A
     * 'probe preempted' CoreException retries the same server, while any other
     * IllegalStateException moves on to the next server. When all servers fail, the last failure
     * is thrown, or the initial IllegalStateException when no server parsed.
     */
    public static String fetchThroughFirst(List servers, String url, JSONObject headers, ProbeOptions opts) {
        try {
            Throwable failure = new IllegalStateException("Нет серверов");
            for (Object server : servers) {
                JSONObject outbound = buildProbeOutbound((String) server, opts);
                if (outbound == null) {
                    continue;
                }
                String xrayJson = new JSONObject().put("outbounds", new JSONArray().put(outbound)).toString();
                // Each attempt allows 15 seconds.
                JSONObject request = new JSONObject().put("xrayJson", xrayJson).put("outboundTag", "probe").put("seconds", 15)
                        .put("url", url).put("headers", headers);
                int attempt = 0;
                // Three preemptions in a row use up the attempts; the next server is then tried,
                // and the preemption is kept as the failure.
                while (attempt < 3) {
                    try {
                        return callXray("fetchThrough", request).toString();
                    } catch (IllegalStateException e) {
                        failure = e;
                        if (failure instanceof CoreException) {
                            String message = failure.getMessage();
                            if (message != null && StringsKt.contains(message, "probe preempted", false)) {
                                attempt++;
                                continue;
                            }
                        }
                        break;
                    }
                }
            }
            throw failure;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Every routing rule starts as type 'field'; callers add matchers and a target.
     */
    public static JSONObject newFieldRule() throws JSONException {
        return new JSONObject().put("type", "field");
    }

    /** Returns the reachable links of the first group that has any, fastest first. */
    public static List rankReachable(List links, int timeout, ProbeOptions opts) {
        // Links are pinged urgently in chunks of BATCH_SIZE, and later chunks are never pinged
        // once one chunk has a reachable link. Example: with 25 links, suppose the first 10 all
        // return -1, link 12 answers in 80 ms and link 15 in 40 ms. The result is [link 15, link
        // 12], and links 21 to 25 are not tested.
        List groups = CollectionsKt.chunked(links, BATCH_SIZE);
        for (Object o : groups) {
            List group = (List) o;
            List pairs = CollectionsKt.zip(group, pingBatch(group, timeout, opts, true));
            ArrayList reachable = new ArrayList();
            for (Object pair : pairs) {
                // A delay of 0 counts as reachable; only negative delays are dropped.
                if (((Number) ((Pair) pair).getSecond()).longValue() >= 0L) {
                    reachable.add(pair);
                }
            }
            // Sorting is by ascending delay. The sort is stable, so links with equal delays keep
            // their batch order.
            Iterable sorted = CollectionsKt.sortedWith(reachable, (Comparator<Object>) (left, right) -> Long.compare(
                    ((Number) ((Pair) left).getSecond()).longValue(), ((Number) ((Pair) right).getSecond()).longValue()));
            ArrayList ranked = new ArrayList(CollectionsKt.collectionSizeOrDefault(sorted, 10));
            for (Pair pair : (Iterable<Pair>) sorted) {
                ranked.add((String) pair.getFirst());
            }
            if (!ranked.isEmpty()) {
                return ranked;
            }
        }
        // Also returned for an empty links list.
        return CollectionsKt.emptyList();
    }

    /**
     * Returns the addresses of params.expectIpsDomain for IP-matched DNS, or null when that mode
     * should not be used. It applies only when dnsDomains is non-empty, the lookup gave at least
     * one address, DNS does not go through the proxy, and unmatched traffic defaults to 'proxy'.
     * An empty expectIpsDomain skips the lookup, which then counts as no addresses.
     */
    public static List resolveDnsIps(VpnOptions params, Function1 resolveDomainIps) {
        String domain = params.expectIpsDomain;
        if (domain.length() <= 0) {
            domain = null;
        }
        List ips;
        if (domain != null) {
            ips = (List) resolveDomainIps.invoke(domain);
        } else {
            ips = null;
        }
        if (ips == null) {
            ips = CollectionsKt.emptyList();
        }
        Collection dnsDomains = params.dnsDomains;
        boolean dnsOverProxy = params.dnsOverProxy;
        String defaultOutbound = params.defaultOutbound;
        if (!dnsDomains.isEmpty() && !ips.isEmpty() && !dnsOverProxy && defaultOutbound.equals("proxy")) {
            return ips;
        }
        return null;
    }

    /**
     * Asks the core to convert one share link and returns the first resulting outbound, or null
     * when the reply has none. When the core refuses the link, a summary is logged and null is
     * returned. The summary keeps the scheme, the kind of host and port, whether user info is
     * present, the values of queryKeys entries, and the sorted names of other query keys.
     */
    public static JSONObject parseShareLink(String link) throws JSONException {
        try {
            JSONArray outbounds = callXray("convertShareLinksToXrayJson", new JSONObject().put("text", link)).optJSONArray("outbounds");
            if (outbounds != null) {
                return outbounds.optJSONObject(0);
            }
            return null;
        } catch (IllegalStateException e) {
            // Log a short description of the rejected link without its address or credentials
            String trimmed = StringsKt.trim(link).toString();
            String summary;
            // Links starting with '{' are treated as core JSON and summarised by that label alone.
            if (StringsKt.startsWith(trimmed, "{", false)) {
                summary = "xray-json";
            } else {
                int schemeEnd = StringsKt.indexOf(trimmed, "://", 0, false);
                String scheme = (schemeEnd == -1 ? "?" : trimmed.substring(0, schemeEnd)).toLowerCase(Locale.ROOT);
                String shortScheme = StringsKt.take(scheme, 12);
                String afterScheme = StringsKt.substringAfter(trimmed, "://", trimmed);
                String rest = StringsKt.substringBefore(afterScheme, '#', afterScheme);
                String beforeQuery = StringsKt.substringBefore(rest, '?', rest);
                String authority = StringsKt.substringBefore(beforeQuery, '/', beforeQuery);
                int at = StringsKt.indexOf(authority, '@', 0, false);
                String hostPort;
                if (at == -1) {
                    hostPort = authority;
                } else {
                    hostPort = authority.substring(at + 1, authority.length());
                }
                boolean bracketed = StringsKt.startsWith(hostPort, "[", false);
                String host;
                if (bracketed) {
                    host = StringsKt.substringBefore(hostPort, ']', hostPort);
                } else {
                    host = StringsKt.substringBefore(hostPort, ':', hostPort);
                }
                String port;
                if (bracketed) {
                    port = StringsKt.removePrefix(StringsKt.substringAfter(hostPort, ']', ""), ":");
                } else {
                    port = StringsKt.substringAfter(hostPort, ':', "");
                }
                String portKind = "none";
                String hostKind;
                if (bracketed) {
                    hostKind = "ipv6";
                } else {
                    Pattern pattern = Pattern.compile("");
                    hostKind = pattern.matcher(host).matches() ? "ipv4" : host.length() == 0 ? "none" : "domain";
                }
                Iterable parts = StringsKt.split(StringsKt.substringAfter(rest, '?', ""), new char[]{}, false, 0);
                ArrayList params = new ArrayList();
                for (Object part : parts) {
                    if (StringsKt.contains((String) part, '=', false)) {
                        params.add(part);
                    }
                }
                int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(params, 10));
                LinkedHashMap query = new LinkedHashMap(capacity < 16 ? 16 : capacity);
                // A later duplicate of a query key overwrites the earlier one, and a value that
                // cannot be URL-decoded is shown as '?'.
                for (Object o : params) {
                    String param = (String) o;
                    String key = StringsKt.substringBefore(param, '=', param);
                    Object value;
                    try {
                        value = URLDecoder.decode(StringsKt.substringAfter(param, '=', param), "UTF-8");
                    } catch (Throwable decodeError) {
                        value = "?";
                    }
                    query.put(key, value);
                }
                ArrayList knownKeys = new ArrayList();
                for (Object key : queryKeys) {
                    if (query.containsKey((String) key)) {
                        knownKeys.add(key);
                    }
                }
                // Known keys appear as key=value in queryKeys order, separated by spaces; unknown
                // keys are listed as sorted names only, without values.
                String known = CollectionsKt.joinToString(knownKeys, " ", "", "", -1, "...",
                        (Function1<Object, CharSequence>) key -> key + "=" + query.get(key));
                String otherKeys = CollectionsKt.joinToString(CollectionsKt.sorted(SetsKt.minus(query.keySet(), CollectionsKt.toSet(queryKeys))), ",", "", "", -1, "...",
                        (Function1<Object, CharSequence>) key -> (String) key);
                // The port kind stays 'none' when the port is empty, becomes 'number' when every
                // character is a digit, and becomes 'other' otherwise; for example '8443' is a
                // number and '8443a' is other.
                if (port.length() != 0) {
                    int i = 0;
                    while (true) {
                        if (i >= port.length()) {
                            portKind = "number";
                            break;
                        }
                        if (!Character.isDigit(port.charAt(i))) {
                            portKind = "other";
                            break;
                        }
                        i++;
                    }
                }
                summary = shortScheme + " host=" + hostKind + " port=" + portKind + " user=" + StringsKt.contains(authority, '@', false) + " " + known + " keys=[" + otherKeys
                        + "]";
            }
            // Exceptions other than IllegalStateException are not caught here and propagate from
            // callXray to the caller.
            Log.w("DalletoVpn", "core refused a server: ".concat(summary));
            return null;
        }
    }

    /**
     * Pings every link in chunks of BATCH_SIZE with urgent false and concatenates the results, so
     * the returned delays line up one to one with links, with -1 for failures. The chunks run one
     * after another.
     */
    public static ArrayList pingAll(List links, int timeout, ProbeOptions opts) {
        List groups = CollectionsKt.chunked(links, BATCH_SIZE);
        ArrayList delays = new ArrayList();
        for (Object group : groups) {
            CollectionsKt.addAll(delays, pingBatch((List) group, timeout, opts, false));
        }
        return delays;
    }

    /**
     * Turns one share link into a standalone outbound tagged 'probe'. It applies the same
     * fingerprint, mux and finalmask steps as buildConfig, but driven by ProbeOptions. Returns
     * null when the link cannot be parsed, and the copy leaves the parsed object itself unchanged.
     */
    public static JSONObject buildProbeOutbound(String link, ProbeOptions opts) throws JSONException {
        JSONObject parsed = parseShareLink(link);
        if (parsed == null) {
            return null;
        }
        JSONObject outbound = new JSONObject(parsed.toString()).put("tag", "probe");
        applyFingerprint(opts.fingerprint, outbound);
        if (opts.mux) {
            applyMux(outbound);
        }
        applyFinalmask(outbound, opts.fragmentLevel, opts.noise);
        return outbound;
    }

    // Private, loopback, link-local and shared addresses fall back to 1.1.1.1.
    public static String sanitizeDnsHost(String host) {
        // Only hosts that yield exactly four integer parts can be kept; anything else, such as a
        // name without numbers, also becomes 1.1.1.1. Example: integer parts 172, 20, 0, 1 fall
        // back, while 172, 32, 0, 1 return the host unchanged because 32 is outside 16 to 31.
        Iterable parts = StringsKt.split(host, new char[]{}, false, 0);
        ArrayList octets = new ArrayList();
        for (Object part : parts) {
            Integer octet = StringsKt.toIntOrNull((String) part);
            if (octet != null) {
                octets.add(octet);
            }
        }
        if (octets.size() == 4 && ((Number) octets.get(0)).intValue() != 10 && ((Number) octets.get(0)).intValue() != 127) {
            if (((Number) octets.get(0)).intValue() == 172) {
                int second = ((Number) octets.get(1)).intValue();
                if (16 <= second && second < 32) {
                    return "1.1.1.1";
                }
            }
            if ((((Number) octets.get(0)).intValue() != 192 || ((Number) octets.get(1)).intValue() != 168)
                    && (((Number) octets.get(0)).intValue() != 169 || ((Number) octets.get(1)).intValue() != 254)) {
                if (((Number) octets.get(0)).intValue() == 100) {
                    int second = ((Number) octets.get(1)).intValue();
                    if (64 <= second && second < 128) {
                        return "1.1.1.1";
                    }
                }
                // A first octet of 0 also falls back.
                if (((Number) octets.get(0)).intValue() != 0) {
                    return host;
                }
            }
        }
        return "1.1.1.1";
    }

    /** Measures throughput in Mbit/s; returns 0 when cancelled, superseded or failed. */
    public static double measureSpeed(String link, ProbeOptions opts, long maxBytes, String group, int generation) {
        try {
            // generation is the value the caller read from groupCounters for this group. It is
            // compared before every attempt, so a cancelSpeedTest between attempts ends the test
            // with 0.
            JSONObject outbound = buildProbeOutbound(link, opts);
            if (outbound != null) {
                String xrayJson = new JSONObject().put("outbounds", new JSONArray().put(outbound)).toString();
                // URLs are tried in order. A success returns at once, a cancellation returns 0, a
                // 'probe preempted' reply retries the same URL up to three times, and any other
                // IllegalStateException moves on to the next URL.
                for (String url : (List<String>) speedTestUrls) {
                    // Each request allows 3 seconds and stops after maxBytes; group lets the core
                    // cancel it through cancelMeasureSpeed.
                    JSONObject request = new JSONObject().put("xrayJson", xrayJson).put("outboundTag", "probe")
                            .put("seconds", 3).put("maxBytes", maxBytes).put("url", url).put("group", group);
                    int attempt = 0;
                    while (attempt < 3) {
                        Integer current = (Integer) groupCounters.get(group);
                        // A group that was never bumped reads as 0, so callers start with
                        // generation 0 for a fresh group.
                        if ((current != null ? current.intValue() : 0) != generation) {
                            return 0.0;
                        }
                        double bits;
                        long millis;
                        try {
                            JSONObject result = callXray("measureSpeed", request);
                            bits = result.optLong("bytes") * 8.0;
                            // millis defaults to 1 when the reply has none, so the division below
                            // still has a divisor.
                            millis = result.optLong("millis", 1L);
                        } catch (IllegalStateException e) {
                            boolean fromXray = e instanceof CoreException;
                            if (fromXray) {
                                String message = e.getMessage();
                                if (message != null && StringsKt.contains(message, "speed test cancelled", false)) {
                                    return 0.0;
                                }
                            }
                            if (fromXray) {
                                String message = e.getMessage();
                                if (message != null && StringsKt.contains(message, "probe preempted", false)) {
                                    attempt++;
                                    continue;
                                }
                            }
                            break;
                        }
                        // Bits per millisecond divided by 1000 gives Mbit/s. Example: 8,000,000
                        // bytes in 2,000 ms is 64,000,000 bits divided by 2,000,000, which is 32.
                        return bits / (millis * 1000.0);
                    }
                }
            }
            // Reached for an unparsable link and when every URL failed without cancellation.
            return 0.0;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Aims a rule at an outbound. 'proxy' goes to the 'auto' balancer, so the proxy target is
     * always written as balancerTag and never as outboundTag 'proxy'. Any other name, such as
     * 'direct' or 'block', becomes outboundTag. The rule is modified in place and returned.
     */
    public static JSONObject routeTo(String outbound, JSONObject rule) throws JSONException {
        JSONObject routed;
        if (outbound.equals("proxy")) {
            routed = rule.put("balancerTag", "auto");
        } else {
            routed = rule.put("outboundTag", outbound);
        }
        return routed;
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets any Throwable leave unchanged. The RuntimeException return type,
        // which is never reached, only lets callers write 'throw sneakyThrow(...)'.
        throw (T) thrown;
    }
}
