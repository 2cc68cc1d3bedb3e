package unnamed;

import java.util.Map;

/** CoreConfig as ProxyProbeConfig.buildConfig builds it; the int is a left-over default mask. */
public final class BuildResult extends CoreConfig {
    public BuildResult(String json, int mask, Map<String, String> targets) {
        super(json, targets);
    }
}
