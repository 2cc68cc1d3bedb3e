package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The options parser under the name DalletoVpnModule and BootReceiver use: OptionsParser.parse for a JSON object,
 * but text that is not one fails, so saveRoute can ignore it.
 */
public final class ConfigParser extends OptionsParser {
    public static VpnOptions parse(String json) {
        try {
            new JSONObject(json);
        } catch (JSONException e) {
            throw new IllegalArgumentException("options are not a JSON object", e);
        }
        return OptionsParser.parse(json);
    }
}
