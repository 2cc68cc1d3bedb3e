package unnamed;

import java.util.Iterator;

import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

/**
 * A lazy step over a sequence: mode 2 maps each element through the function, mode 1 keeps the
 * elements for which it returns true.
 */
public final class FilteredSequence implements Sequence<Object> {
    private final Sequence<Object> source;
    private final Function1 function;
    private final int mode;

    public FilteredSequence(Sequence source, Function1 function, int mode) {
        this.source = source;
        this.function = function;
        this.mode = mode;
    }

    @Override
    public Iterator<Object> iterator() {
        return (mode == 2 ? SequencesKt.map(source, function) : SequencesKt.filter(source, function)).iterator();
    }
}
