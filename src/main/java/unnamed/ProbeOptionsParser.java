package unnamed;

import org.json.JSONObject;

/** Reads probe options from JSON (keys = ProbeOptions field names); null, blank or bad JSON gives DEFAULT's values. */
public final class ProbeOptionsParser {
    public static ProbeOptions parse(String json) {
        final JSONObject in = OptionsParser.object(json);
        final ProbeOptions d = ProbeOptions.DEFAULT;
        return new ProbeOptions(in.optInt("fragmentLevel", d.fragmentLevel), in.optString("fingerprint", d.fingerprint),
                in.optBoolean("mux", d.mux), in.optBoolean("noise", d.noise), in.optInt("parallelism", d.parallelism));
    }
}
