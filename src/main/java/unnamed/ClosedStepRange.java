package unnamed;

/** first..last (Kotlin's IntRange, step 1 as called). */
public final class ClosedStepRange extends StepRange {
    public ClosedStepRange(final int first, final int last, final int step) {
        super(first, last, step);
    }
}
