package unnamed;

import java.util.Iterator;

/** Ints from first to last by step (Kotlin's IntProgression). IndexProgression extends it. */
public class StepRange implements Iterable<Integer> {
    public final int first;
    public final int last;
    public final int step;

    public StepRange(final int first, final int last, final int step) {
        if (step == 0) {
            throw new IllegalArgumentException("Step must be non-zero.");
        }
        this.first = first;
        this.last = last;
        this.step = step;
    }

    @Override
    public Iterator<Integer> iterator() {
        return new StepIterator(this.first, this.last, this.step);
    }
}
