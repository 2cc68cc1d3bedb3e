package unnamed;

import java.util.List;

import org.json.JSONObject;

/** The tunnel options; BuildParams holds the fields, this is the type every instance has. */
public final class VpnOptions extends BuildParams {
    public static VpnOptions copyWith(BuildParams old, int bypassLevel, int checkSeconds, int fasterSearch,
                                      boolean batterySaver, boolean fastSwitch, String surveyNetworks,
                                      List<String> spareServers, List<String> localExitServers,
                                      JSONObject surveyData, int mask) {
        return copy(old, bypassLevel, checkSeconds, fasterSearch, batterySaver, fastSwitch, surveyNetworks,
                spareServers, localExitServers, surveyData, mask);
    }
}
