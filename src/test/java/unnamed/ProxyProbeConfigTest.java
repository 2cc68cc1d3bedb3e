/*
 * Exercises ProxyProbeConfig against a LocalProxy that answers /generate_204 with 204. It covers
 * building core configs from share links and options, the finalmask, fingerprint and mux rewrites,
 * pinging and ranking links, and speed measurement under preemption and cancellation. setUp makes
 * two links: up, which reaches the live proxy, and down, which uses a port that was bound and then
 * released. The speed tests read the current group generation from ProxyProbeConfig.groupCounters,
 * and they use awaitRequests to wait until the proxy has seen a download start.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import host.HostRunner;
import host.LocalProxy;

@RunWith(HostRunner.class)
public class ProxyProbeConfigTest {
    private LocalProxy proxy;
    private String up;
    private String down;

    @Before
    public void setUp() throws Exception {
        proxy = new LocalProxy().reply("/generate_204", 204, "");
        up = proxy.link("up");
        // try-with-resources binds a free port and releases it at once, giving the down link a
        // port number with no listener behind it.
        try (ServerSocket closed = new ServerSocket(0)) {
            down = "vless://id@127.0.0.1:" + closed.getLocalPort() + "?type=tcp#down";
        }
    }

    @After
    public void tearDown() {
        proxy.close();
    }

    @Test
    public void buildConfigTagsSparesAndRoutesByTheOptions() throws Exception {
        final String spare = up.replace("#up", "#spare");
        final VpnOptions options = OptionsParser.parse("{\"defaultOutbound\":\"direct\",\"dns\":\"192.168.1.1\","
                + "\"fingerprint\":\"chrome\",\"muxEnabled\":true,\"bypassLevel\":2,\"routes\":["
                + "{\"outbound\":\"proxy\",\"domain\":[\"example.org\"]},"
                + "{\"outbound\":\"block\",\"domain\":[\"ads.example\"],\"port\":\"443\"}]}");
        // The input holds up, an unparseable link, a spare and up again. targets maps link to tag,
        // so the repeated up still yields one entry. The spare at index 2 is tagged spare-2 from
        // its list position.
        final CoreConfig result = ProxyProbeConfig.buildConfig(Arrays.asList(up, "vless://nohost", spare, up), 42, options,
                null, region -> null, null);
        // A link the core refuses is skipped, but still counts for the spare numbering.
        assertEquals("proxy", result.targets.get(up));
        assertEquals("spare-2", result.targets.get(spare));
        assertEquals(2, result.targets.size());
        final JSONObject config = new JSONObject(result.json);
        final JSONArray outbounds = config.getJSONArray("outbounds");
        // The two server outbounds come first in list order, followed by dns-out, direct and
        // block.
        assertEquals(Arrays.asList("proxy", "spare-2", "dns-out", "direct", "block"), tags(outbounds));
        final JSONObject proxyOut = outbounds.getJSONObject(0);
        final JSONObject stream = proxyOut.getJSONObject("streamSettings");
        assertEquals("chrome", stream.getJSONObject("tlsSettings").getString("fingerprint"));
        // muxEnabled puts concurrency 8 into the proxy outbound.
        assertTrue(proxyOut.toString().contains("\"concurrency\":8"));
        // bypassLevel 2 gives the first tcp finalmask entry a fragment length of "1-5".
        assertEquals("1-5", stream.getJSONObject("finalmask").getJSONArray("tcp").getJSONObject(0)
                .getJSONObject("settings").getString("length"));

        final JSONArray rules = config.getJSONObject("routing").getJSONArray("rules");
        final JSONObject toProxy = ruleFor(rules, "example.org");
        // A route to "proxy" is sent through balancer "auto" and carries no fixed outboundTag.
        assertEquals("auto", toProxy.getString("balancerTag"));
        assertFalse(toProxy.has("outboundTag"));
        final JSONObject blocked = ruleFor(rules, "ads.example");
        assertEquals("block", blocked.getString("outboundTag"));
        assertEquals("443", blocked.getString("port"));
        // The last rule sends remaining traffic to direct, which matches defaultOutbound.
        assertEquals("direct", rules.getJSONObject(rules.length() - 1).getString("outboundTag"));
        // Without IPv6 all of it is blocked (org.json writes "/" as "\\/").
        assertTrue(rules.toString().contains("::\\/0"));
        // Split DNS: proxied domains over DoH to a public resolver, since the configured one is private.
        final JSONObject doh = config.getJSONObject("dns").getJSONArray("servers").getJSONObject(0);
        assertEquals("https://1.1.1.1/dns-query", doh.getString("address"));
        assertEquals("example.org", doh.getJSONArray("domains").getString(0));

        // With ipv6 true and no DNS set, the ::/0 block rule and the whole dns section are both
        // absent.
        final JSONObject v6 = new JSONObject(ProxyProbeConfig.buildConfig(Collections.singletonList(up), 42,
                OptionsParser.parse("{\"ipv6\":true}"), null, region -> null, null).json);
        assertFalse(v6.toString().contains("::\\/0"));
        assertFalse(v6.has("dns"));
    }

    @Test
    public void buildConfigRefusesNoServersOrABadFirstOne() throws Exception {
        // Two refusals: an empty list, and a list whose first link cannot be parsed even though a
        // good link follows it.
        for (List<String> servers : Arrays.asList(Collections.<String>emptyList(), Arrays.asList("vless://nohost", up))) {
            try {
                ProxyProbeConfig.buildConfig(servers, 1, OptionsParser.parse(null), null, region -> null, null);
                fail();
            } catch (IllegalStateException expected) {
                // The failure must be a plain IllegalStateException, not the CoreException kind.
                assertFalse(expected instanceof CoreException);
            }
        }
        // parseShareLink returns null for a link with no host; this is the case buildConfig skips
        // later in the list and refuses in first place.
        assertNull(ProxyProbeConfig.parseShareLink("vless://nohost"));
    }

    @Test
    public void finalmaskFingerprintAndMuxRules() throws Exception {
        final JSONObject out = new JSONObject("{\"streamSettings\":{\"network\":\"tcp\",\"realitySettings\":{},"
                + "\"finalmask\":{\"tcp\":[{\"type\":\"fragment\"},{\"type\":\"other\"}]}}}");
        // At level 1 with noise on, the existing fragment entry is removed and a new one is
        // appended after "other", with delay "10-20"; a tcp stream gets no udp noise.
        ProxyProbeConfig.applyFinalmask(out, 1, true);
        final JSONObject mask = out.getJSONObject("streamSettings").getJSONObject("finalmask");
        final JSONArray tcp = mask.getJSONArray("tcp");
        assertEquals(2, tcp.length());
        assertEquals("other", tcp.getJSONObject(0).getString("type"));
        assertEquals("10-20", tcp.getJSONObject(1).getJSONObject("settings").getString("delay"));
        assertFalse(mask.has("udp"));

        final JSONObject udp = new JSONObject("{\"streamSettings\":{\"network\":\"hysteria\"}}");
        // A hysteria stream at level 0 still gets a udp noise entry.
        ProxyProbeConfig.applyFinalmask(udp, 0, true);
        assertEquals("noise", udp.getJSONObject("streamSettings").getJSONObject("finalmask").getJSONArray("udp")
                .getJSONObject(0).getString("type"));
        final JSONObject plain = new JSONObject("{\"streamSettings\":{\"network\":\"tcp\"}}");
        // Plain tcp at level 0 gets no finalmask at all, even with noise on.
        ProxyProbeConfig.applyFinalmask(plain, 0, true);
        assertFalse(plain.getJSONObject("streamSettings").has("finalmask"));

        // An empty fingerprint leaves realitySettings untouched; a non-empty one is written there.
        ProxyProbeConfig.applyFingerprint("", out);
        assertFalse(out.getJSONObject("streamSettings").getJSONObject("realitySettings").has("fingerprint"));
        ProxyProbeConfig.applyFingerprint("safari", out);
        assertEquals("safari", out.getJSONObject("streamSettings").getJSONObject("realitySettings").getString("fingerprint"));

        final JSONObject vision = new JSONObject("{\"settings\":{\"flow\":\"xtls-rprx-vision\"},\"streamSettings\":{\"network\":\"tcp\"}}");
        // applyMux adds no concurrency to an outbound using the xtls-rprx-vision flow.
        ProxyProbeConfig.applyMux(vision);
        assertFalse(vision.toString().contains("concurrency"));
    }

    @Test
    public void pingAllAndRankReachableAgainstLocalProxies() {
        // Delays come back in input order as Long: zero or more for a reachable link, -1 for a
        // dead port or an unparseable link. rankReachable keeps only the reachable links.
        final List delays = ProxyProbeConfig.pingAll(Arrays.asList(up, down, "vless://nohost"), 2, ProbeOptions.DEFAULT);
        assertEquals(3, delays.size());
        assertTrue(((Long) delays.get(0)) >= 0L);
        assertEquals(-1L, delays.get(1));
        assertEquals(-1L, delays.get(2));
        assertEquals(Collections.singletonList(up), ProxyProbeConfig.rankReachable(Arrays.asList(down, up), 2, ProbeOptions.DEFAULT));
        assertEquals(Collections.emptyList(), ProxyProbeConfig.rankReachable(Collections.singletonList(down), 2, ProbeOptions.DEFAULT));
    }

    @Test
    public void measureSpeedRetriesAPreemptedProbe() throws Exception {
        // A 700 ms delay holds the first download open long enough for the ranking below to
        // preempt it.
        proxy.reply("/__down", 200, new byte[50_000], 700L);
        final CompletableFuture<Double> speed = CompletableFuture.supplyAsync(
                () -> ProxyProbeConfig.measureSpeed(up, ProbeOptions.DEFAULT, 50_000L, "test", generation("test")));
        awaitRequests("/__down", 1);
        // An urgent ranking preempts the running measurement, which then tries again.
        ProxyProbeConfig.rankReachable(Collections.singletonList(up), 2, ProbeOptions.DEFAULT);
        assertTrue(speed.get() > 0.0);
        // Two requests: the preempted download and its retry.
        assertEquals(2, proxy.count("/__down"));
    }

    @Test
    public void measureSpeedStopsWhenCancelled() throws Exception {
        // The 2 s delay keeps the first download pending. The second URL is registered only so the
        // test can prove it is never fetched.
        proxy.reply("/__down", 200, new byte[50_000], 2_000L).reply("/files/10Mb.dat", 200, new byte[50_000], 0L);
        final int generation = generation("app");
        final CompletableFuture<Double> speed = CompletableFuture.supplyAsync(
                () -> ProxyProbeConfig.measureSpeed(up, ProbeOptions.DEFAULT, 50_000L, "app", generation));
        awaitRequests("/__down", 1);
        // Cancels the "app" group through the same callXray entry point that bridge calls use.
        ProxyProbeConfig.callXray("cancelMeasureSpeed", new JSONObject().put("group", "app"));
        assertEquals(0.0, speed.get(), 0.0);
        // Neither a retry nor the second URL.
        assertEquals(1, proxy.count("/__down"));
        assertEquals(0, proxy.count("/files/10Mb.dat"));
        // A measurement of an older generation does not start.
        ProxyProbeConfig.cancelSpeedTest("app");
        // generation was read before cancelSpeedTest, so it is now older than the group's current
        // one; the call returns 0.0 without sending a request.
        assertEquals(0.0, ProxyProbeConfig.measureSpeed(up, ProbeOptions.DEFAULT, 50_000L, "app", generation), 0.0);
        assertEquals(0, proxy.count("/files/10Mb.dat"));
    }

    private static int generation(String group) {
        // A group with no counter yet counts as generation 0.
        final Integer current = (Integer) ProxyProbeConfig.groupCounters.get(group);
        return current != null ? current : 0;
    }

    private void awaitRequests(String path, int count) throws InterruptedException {
        // Polls every 20 ms up to 200 times (about 4 s), then waits 100 ms more so the download is
        // under way. On timeout it just returns, and the later assertions fail.
        for (int i = 0; i < 200 && proxy.count(path) < count; i++) {
            Thread.sleep(20);
        }
        Thread.sleep(100);
    }

    private static List<String> tags(JSONArray outbounds) throws Exception {
        // Collects the tags in outbound order so the test can compare them with one list.
        final String[] tags = new String[outbounds.length()];
        for (int i = 0; i < tags.length; i++) {
            tags[i] = outbounds.getJSONObject(i).getString("tag");
        }
        return Arrays.asList(tags);
    }

    private static JSONObject ruleFor(JSONArray rules, String domain) throws Exception {
        for (int i = 0; i < rules.length(); i++) {
            final JSONArray domains = rules.getJSONObject(i).optJSONArray("domain");
            // Matches a substring of the array's JSON text, and the first matching rule is
            // returned.
            if (domains != null && domains.toString().contains(domain)) {
                return rules.getJSONObject(i);
            }
        }
        throw new AssertionError("no rule for " + domain);
    }
}
