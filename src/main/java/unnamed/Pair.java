package unnamed;

/** Two values (Kotlin's Pair) with public fields. LatencyEntry and ValuePair are other names. */
public class Pair {
    public final Object first;
    public final Object second;

    public Pair(final Object first, final Object second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof Pair && Equality.areEqual(this.first, ((Pair) other).first)
                && Equality.areEqual(this.second, ((Pair) other).second);
    }

    @Override
    public int hashCode() {
        return 31 * (this.first == null ? 0 : this.first.hashCode()) + (this.second == null ? 0 : this.second.hashCode());
    }

    @Override
    public String toString() {
        return "(" + this.first + ", " + this.second + ')';
    }
}
