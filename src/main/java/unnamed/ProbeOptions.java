package unnamed;

/** How a probe outbound is built (as the tunnel's options would build it), and the core timeout for delay probes. */
public class ProbeOptions {
    public static final ProbeOptions DEFAULT = new ProbeOptions(0, "", false, false);

    public final int fragmentLevel;
    public final String fingerprint;
    public final boolean mux;
    public final boolean noise;
    // Seconds the core waits for each delay probe (pingAll's timeout).
    public final int parallelism;

    public ProbeOptions(int fragmentLevel, String fingerprint, boolean mux, boolean noise, int parallelism) {
        this.fragmentLevel = fragmentLevel;
        this.fingerprint = fingerprint;
        this.mux = mux;
        this.noise = noise;
        this.parallelism = parallelism;
    }

    public ProbeOptions(int fragmentLevel, String fingerprint, boolean mux, boolean noise) {
        this(fragmentLevel, fingerprint, mux, noise, 4);
    }

    /** Only the fragmentation level given; the rest keep their defaults. */
    public ProbeOptions(int fragmentLevel) {
        this(fragmentLevel, "", false, false);
    }
}
