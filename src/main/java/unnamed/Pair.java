package unnamed;

/** Two values (Kotlin's Pair) with public fields. LatencyEntry and ValuePair are other names. */
public class Pair {
    public final Object first;
    public final Object second;

    public Pair(final Object first, final Object second) {
        this.first = first;
        this.second = second;
    }
}
