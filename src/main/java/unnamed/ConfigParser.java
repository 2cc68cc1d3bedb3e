package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The strict options parser DalletoVpnModule and BootReceiver use: OptionsParser's reading of a JSON object, but
 * text that is not one fails, so saveRoute can ignore it.
 */
public final class ConfigParser extends OptionsParser {
    public static VpnOptions parse(String json) {
        final JSONObject in;
        try {
            in = new JSONObject(json);
        } catch (JSONException e) {
            throw new IllegalArgumentException("options are not a JSON object", e);
        }
        return read(in);
    }
}
