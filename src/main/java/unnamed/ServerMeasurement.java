package unnamed;

/**
 * What is known of one server: its last delay in ms (-1 for none), its last speed in Mbit/s (0
 * for none) and the wall-clock time that speed was measured.
 */
public final class ServerMeasurement {
    public final long latency;
    public final double speed;
    public final long measuredAt;

    public ServerMeasurement(long latency, double speed, long measuredAt) {
        this.latency = latency;
        this.speed = speed;
        this.measuredAt = measuredAt;
    }
}
