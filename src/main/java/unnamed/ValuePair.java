package unnamed;

/** Another name for Pair. */
public final class ValuePair extends Pair {
    public ValuePair(final Object first, final Object second) {
        super(first, second);
    }
}
