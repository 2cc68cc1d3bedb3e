package unnamed;

import java.util.Map;

/** A full core config and the outbound tag each server link got ("proxy", "spare-N"). */
public class CoreConfig {
    public final String json;
    public final Map<String, String> targets;

    public CoreConfig(String json, Map<String, String> targets) {
        this.json = json;
        this.targets = targets;
    }
}
