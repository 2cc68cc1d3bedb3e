package unnamed;

/** Kotlin's start until end: start..end-1. */
public final class RangeUtils {
    private RangeUtils() {
    }

    public static StepRange until(final int start, final int end) {
        return new ClosedStepRange(start, end - 1, 1);
    }
}
