package unnamed;

/** Another name for StepIterator, which reads hasNext as hasMore. */
public final class IndexIterator extends StepIterator {
    public boolean hasMore;

    public IndexIterator(final int first, final int last, final int step) {
        super(first, last, step);
        this.hasMore = this.hasNext;
    }

    @Override
    public int nextInt() {
        final int value = super.nextInt();
        this.hasMore = this.hasNext;
        return value;
    }
}
