package unnamed;

/** first..last by step (Kotlin's IntRange). */
public final class IndexRange extends IndexProgression {
    public IndexRange(final int first, final int last, final int step) {
        super(first, last, step);
    }
}
