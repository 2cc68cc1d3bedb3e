package unnamed;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The tunnel options (a Kotlin data class of 24 fields, plus startOnBoot). OptionsParser builds
 * them and copy makes changed copies. README lists the keys.
 */
public final class VpnOptions implements Cloneable {
    // Fields 0-23 in the order of the copy mask's bits, then startOnBoot.
    public String defaultOutbound = "proxy";
    public JSONArray routes = new JSONArray();
    // TLS-hello fragmentation: 0 none, 1 light, 2 heavy.
    public int bypassLevel;
    public String fingerprint = "";
    public int checkSeconds = 20;
    public boolean muxEnabled;
    public boolean noise;
    // Survey interval in minutes; 0 or less turns the survey off.
    public int fasterSearch;
    public boolean batterySaver;
    public boolean fastSwitch;
    public boolean ipv6;
    public boolean dnsOverProxy;
    public String dns = "1.1.1.1";
    public int mtu = 1500;
    public String appMode = "";
    public List<String> apps = Collections.emptyList();
    public String surveyNetworks = "wifi";
    public boolean sniffingEnabled = true;
    public boolean setAssetLocation = true;
    public List<String> spareServers = Collections.emptyList();
    public List<String> localExitServers = Collections.emptyList();
    public List<String> dnsDomains = Collections.emptyList();
    public String expectIpsDomain = "";
    public JSONObject surveyData;
    public boolean startOnBoot;

    /** Kotlin's copy: bit i of mask set keeps old field i, so only the cleared bits take the new values. */
    public static VpnOptions copy(VpnOptions old, int bypassLevel, int checkSeconds, int fasterSearch,
                                  boolean batterySaver, boolean fastSwitch, String surveyNetworks,
                                  List<String> spareServers, List<String> localExitServers, JSONObject surveyData,
                                  int mask) {
        final VpnOptions copy;
        try {
            copy = (VpnOptions) old.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        if ((mask & 1 << 2) == 0) {
            copy.bypassLevel = bypassLevel;
        }
        if ((mask & 1 << 4) == 0) {
            copy.checkSeconds = checkSeconds;
        }
        if ((mask & 1 << 7) == 0) {
            copy.fasterSearch = fasterSearch;
        }
        if ((mask & 1 << 8) == 0) {
            copy.batterySaver = batterySaver;
        }
        if ((mask & 1 << 9) == 0) {
            copy.fastSwitch = fastSwitch;
        }
        if ((mask & 1 << 16) == 0) {
            copy.surveyNetworks = surveyNetworks;
        }
        if ((mask & 1 << 19) == 0) {
            copy.spareServers = spareServers;
        }
        if ((mask & 1 << 20) == 0) {
            copy.localExitServers = localExitServers;
        }
        if ((mask & 1 << 23) == 0) {
            copy.surveyData = surveyData;
        }
        return copy;
    }
}
