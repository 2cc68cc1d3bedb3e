package unnamed;

/**
 * One server of the last survey round, as statusJson reports it: the link, its delay (-1 when it
 * did not answer), the speed measured in that round (0 when none) and the round's start.
 */
public final class MeasuredSample {
    public final String raw;
    public final long latencyMs;
    public final double mbps;
    public final long at;

    public MeasuredSample(String raw, long latencyMs, double mbps, long at) {
        this.raw = raw;
        this.latencyMs = latencyMs;
        this.mbps = mbps;
        this.at = at;
    }
}
