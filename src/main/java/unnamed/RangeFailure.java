package unnamed;

/** A download answer that cannot be used; the reason is the rejection code. */
public final class RangeFailure implements RangeResult {
    public final String reason;

    public RangeFailure(String reason) {
        this.reason = reason;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RangeFailure && reason.equals(((RangeFailure) o).reason);
    }

    @Override
    public int hashCode() {
        return reason.hashCode();
    }
}
