package unnamed;

/** What a download answer means for the part file: a {@link RangeStatus} or a {@link RangeFailure}. */
public interface RangeResult {
}
