package unnamed;

/** The animated values of one ray, eased frame by frame by RingGaugeView. */
public final class RayState {
    public float radius;
    public float angle;
    public float reveal;
    public float focus;
    public float pulse;
    public float phase;
    public float recoverGlow;
    public float extension;
    public float dotX;
    public float dotY;
    public float labelX;
    public float labelY;
}
