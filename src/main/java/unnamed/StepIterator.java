package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** Iterator of a StepRange (Kotlin's IntProgressionIterator); hasNext is kept current. */
public class StepIterator implements Iterator<Integer> {
    private final long last;
    private final int step;
    private long next;
    public boolean hasNext;

    public StepIterator(final int first, final int last, final int step) {
        this.last = last;
        this.step = step;
        this.next = first;
        this.hasNext = step > 0 ? first <= last : first >= last;
    }

    @Override
    public final boolean hasNext() {
        return this.hasNext;
    }

    public int nextInt() {
        if (!this.hasNext) {
            throw new NoSuchElementException();
        }
        final int value = (int) this.next;
        this.next += this.step;
        this.hasNext = this.step > 0 ? this.next <= this.last : this.next >= this.last;
        return value;
    }

    @Override
    public final Integer next() {
        return nextInt();
    }
}
