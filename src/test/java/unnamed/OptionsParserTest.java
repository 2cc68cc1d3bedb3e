/*
 * Checks the option parsers. Malformed input falls back to the defaults. Keys named like the
 * fields are read, and values of the wrong type keep their defaults. VpnOptions.copy takes each
 * field from either the source or the arguments, as a bit mask decides. ProbeOptionsParser follows
 * the same rules.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import host.HostRunner;

@RunWith(HostRunner.class)
public class OptionsParserTest {
    @Test
    public void nullBlankAndBadInputGiveTheDefaults() {
        // Covers null, blank, broken JSON and valid JSON that is not an object (an array, a
        // number); every case must give the same defaults.
        for (String bad : new String[]{null, "", "  ", "{not json", "[1,2]", "42"}) {
            final VpnOptions o = OptionsParser.parse(bad);
            assertEquals("proxy", o.defaultOutbound);
            assertEquals(0, o.routes.length());
            assertEquals(20, o.checkSeconds);
            assertEquals(1500, o.mtu);
            assertEquals("1.1.1.1", o.dns);
            assertEquals("", o.fingerprint);
            assertEquals(Collections.emptyList(), o.apps);
            assertNull(o.surveyData);
            assertFalse(o.startOnBoot);
        }
    }

    @Test
    public void readsKeysNamedLikeTheFieldsAndIgnoresWrongTypes() {
        // checkSeconds and spareServers carry values of the wrong type; the last two assertions
        // show each keeps its default (20 and an empty list) instead of failing the whole parse.
        final VpnOptions o = ConfigParser.parse("{\"startOnBoot\":true,\"bypassLevel\":2,\"mtu\":1280,\"dns\":\"9.9.9.9\","
                + "\"apps\":[\"a.b\",\"c.d\"],\"routes\":[{\"outbound\":\"direct\"}],\"surveyData\":{\"wifi\":{}},"
                + "\"checkSeconds\":\"x\",\"spareServers\":\"not a list\"}");
        assertTrue(o.startOnBoot);
        assertEquals(2, o.bypassLevel);
        assertEquals(1280, o.mtu);
        assertEquals("9.9.9.9", o.dns);
        assertEquals(Arrays.asList("a.b", "c.d"), o.apps);
        assertEquals("direct", o.routes.optJSONObject(0).optString("outbound"));
        assertTrue(o.surveyData.has("wifi"));
        assertEquals(20, o.checkSeconds);
        assertEquals(Collections.emptyList(), o.spareServers);
    }

    @Test
    public void copyTakesOnlyTheFieldsTheMaskClears() {
        final VpnOptions old = OptionsParser.parse("{\"bypassLevel\":1,\"checkSeconds\":30,\"mtu\":1400,\"fasterSearch\":5}");
        // 16777211: only the bypass level (bit 2) is new.
        final VpnOptions raised = VpnOptions.copy(old, 2, 0, 0, false, false, null, null, null, null, 16777211);
        // Only bypassLevel takes the passed 2; checkSeconds, fasterSearch and surveyNetworks keep
        // old's values although 0, false and nulls were passed. surveyNetworks was never set in
        // old, so "wifi" is its parsed default.
        assertEquals(2, raised.bypassLevel);
        assertEquals(30, raised.checkSeconds);
        assertEquals(5, raised.fasterSearch);
        assertEquals("wifi", raised.surveyNetworks);
        // 6749295: the eight live settings are new, the bypass level and the rest stay.
        final JSONObject data = new JSONObject();
        // This copy starts from raised, so the bypass level 2 set above must survive. The live
        // arguments replace checkSeconds, fasterSearch (now 0), both flags, surveyNetworks, both
        // server lists and surveyData, while mtu stays 1400.
        final VpnOptions live = VpnOptions.copy(raised, 0, 10, 0, true, true, "auto",
                Collections.singletonList("s"), Collections.singletonList("l"), data, 6749295);
        assertEquals(2, live.bypassLevel);
        assertEquals(10, live.checkSeconds);
        assertEquals(0, live.fasterSearch);
        assertTrue(live.batterySaver && live.fastSwitch);
        assertEquals("auto", live.surveyNetworks);
        assertEquals(Collections.singletonList("s"), live.spareServers);
        assertEquals(Collections.singletonList("l"), live.localExitServers);
        assertEquals(data, live.surveyData);
        assertEquals(1400, live.mtu);
        // copy leaves its source unchanged: old still has bypass level 1.
        assertEquals(1, old.bypassLevel);
    }

    @Test
    public void probeOptionsParseTheSameWay() {
        // null, an empty object and non-JSON text must all give the defaults; parallelism is
        // compared against ProbeOptions.DEFAULT rather than a literal.
        for (String bad : new String[]{null, "{}", "nope"}) {
            final ProbeOptions o = ProbeOptionsParser.parse(bad);
            assertEquals(0, o.fragmentLevel);
            assertEquals("", o.fingerprint);
            assertFalse(o.mux || o.noise);
            assertEquals(ProbeOptions.DEFAULT.parallelism, o.parallelism);
        }
        final ProbeOptions o = ProbeOptionsParser.parse("{\"fragmentLevel\":2,\"fingerprint\":\"firefox\",\"mux\":true,\"parallelism\":8}");
        assertEquals(2, o.fragmentLevel);
        assertEquals("firefox", o.fingerprint);
        assertTrue(o.mux);
        assertEquals(8, o.parallelism);
    }
}
