/*
 * Turns an options JSON string into a VpnOptions by starting from a fresh VpnOptions and
 * overriding only the keys that are present with a value of the right kind. parse() goes through
 * object() first, which turns blank or malformed input into an empty object, so read() then
 * returns the defaults unchanged. List fields are rebuilt element by element through strings().
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Reads the options JSON (keys = field names). Never throws: null, blank or bad JSON gives the defaults. */
public class OptionsParser {
    public static VpnOptions parse(String json) {
        return read(object(json));
    }

    /** The options in a parsed object. */
    static VpnOptions read(JSONObject in) {
        final VpnOptions o = new VpnOptions();
        o.defaultOutbound = in.optString("defaultOutbound", o.defaultOutbound);
        final JSONArray routes = in.optJSONArray("routes");
        // routes keeps its default unless the key holds an array; a value of another kind is
        // ignored.
        if (routes != null) {
            o.routes = routes;
        }
        o.bypassLevel = in.optInt("bypassLevel", o.bypassLevel);
        o.fingerprint = in.optString("fingerprint", o.fingerprint);
        o.checkSeconds = in.optInt("checkSeconds", o.checkSeconds);
        o.muxEnabled = in.optBoolean("muxEnabled", o.muxEnabled);
        o.noise = in.optBoolean("noise", o.noise);
        o.fasterSearch = in.optInt("fasterSearch", o.fasterSearch);
        o.batterySaver = in.optBoolean("batterySaver", o.batterySaver);
        o.fastSwitch = in.optBoolean("fastSwitch", o.fastSwitch);
        o.ipv6 = in.optBoolean("ipv6", o.ipv6);
        o.dnsOverProxy = in.optBoolean("dnsOverProxy", o.dnsOverProxy);
        o.dns = in.optString("dns", o.dns);
        o.mtu = in.optInt("mtu", o.mtu);
        o.appMode = in.optString("appMode", o.appMode);
        o.apps = strings(in, "apps", o.apps);
        o.surveyNetworks = in.optString("surveyNetworks", o.surveyNetworks);
        o.sniffingEnabled = in.optBoolean("sniffingEnabled", o.sniffingEnabled);
        o.setAssetLocation = in.optBoolean("setAssetLocation", o.setAssetLocation);
        o.spareServers = strings(in, "spareServers", o.spareServers);
        o.localExitServers = strings(in, "localExitServers", o.localExitServers);
        o.dnsDomains = strings(in, "dnsDomains", o.dnsDomains);
        o.expectIpsDomain = in.optString("expectIpsDomain", o.expectIpsDomain);
        // Unlike the other fields, surveyData is replaced unconditionally: a missing or non-object
        // value sets it to null rather than keeping the default.
        o.surveyData = in.optJSONObject("surveyData");
        o.startOnBoot = in.optBoolean("startOnBoot", o.startOnBoot);
        return o;
    }

    /** The JSON object in text, or an empty one for null, blank or anything that is not an object. */
    static JSONObject object(String json) {
        // trim() makes whitespace-only text count as blank. Text that is not an object, such as
        // "[1]" or "abc", raises JSONException and falls through to the empty object.
        if (json != null && !json.trim().isEmpty()) {
            try {
                return new JSONObject(json);
            } catch (JSONException ignored) {
            }
        }
        return new JSONObject();
    }

    /**
     * Returns the fallback list itself when the key is absent or not an array. Any array present
     * replaces it, even an empty one, and optString turns each element into text, so [1, true]
     * gives ["1", "true"].
     */
    private static List<String> strings(JSONObject in, String key, List<String> fallback) {
        final JSONArray array = in.optJSONArray(key);
        if (array == null) {
            return fallback;
        }
        final List<String> list = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }
}
