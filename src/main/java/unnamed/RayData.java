/*
 * Immutable holder for one ray's target values as received from JS. Every field is final and set
 * once by the constructor. RayState holds the separate values that RingGaugeView eases toward
 * these targets frame by frame, including angle, radius and pulse.
 */
package unnamed;

/** One ray of the gauge as JS sent it (RingGaugeView.applyState). */
public final class RayData {
    public final String key;
    public final String label;
    public final String text;
    public final String tone;
    public final float period;
    public final boolean dead;
    public final boolean hot;
    public final float angle;
    public final float radius;

    public RayData(final String key, final String label, final String text, final String tone, final float period,
                   final boolean dead, final boolean hot, final float angle, final float radius) {
        this.key = key;
        this.label = label;
        this.text = text;
        this.tone = tone;
        this.period = period;
        this.dead = dead;
        this.hot = hot;
        this.angle = angle;
        this.radius = radius;
    }
}
