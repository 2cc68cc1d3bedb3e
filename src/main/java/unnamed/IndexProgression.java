package unnamed;

import java.util.Iterator;

/** Another name for StepRange whose iterator is an IndexIterator. */
public class IndexProgression extends StepRange {
    public IndexProgression(final int first, final int last, final int step) {
        super(first, last, step);
    }

    @Override
    public Iterator<Integer> iterator() {
        return new IndexIterator(this.first, this.last, this.step);
    }
}
