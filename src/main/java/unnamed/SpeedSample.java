package unnamed;

/**
 * A speed in Mbit/s and its age in ms, as expectedCost weighs it.
 */
public final class SpeedSample {
    public final double speed;
    public final long age;

    public SpeedSample(double speed, long age) {
        this.speed = speed;
        this.age = age;
    }
}
