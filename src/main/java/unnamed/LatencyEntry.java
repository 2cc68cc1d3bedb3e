package unnamed;

/** Another name for Pair. */
public final class LatencyEntry extends Pair {
    public LatencyEntry(final Object first, final Object second) {
        super(first, second);
    }
}
