package unnamed;

public final class SpeedMath {
    // An old speed says less about now: it moves halfway to the median every six hours.
    private static final double HALF_LIFE_MS = 21600000.0;

    private SpeedMath() {
    }

    /**
     * Null for a missing sample or one without a speed. A fresh sample keeps its own speed.
     */
    public static Double weightedSpeed(SpeedSample sample, double median) {
        if (sample == null || !(sample.speed > 0.0)) {
            return null;
        }
        double weight = Math.pow(0.5, Math.max(0L, sample.age) / HALF_LIFE_MS);
        return sample.speed * weight + median * (1.0 - weight);
    }
}
