package unnamed;

/** ProbeOptions under the name DalletoVpnService builds them by. */
public final class BypassSettings extends ProbeOptions {
    public BypassSettings(int fragmentLevel, String fingerprint, boolean mux, boolean noise) {
        super(fragmentLevel, fingerprint, mux, noise);
    }
}
