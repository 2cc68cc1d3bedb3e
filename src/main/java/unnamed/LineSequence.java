package unnamed;

import java.util.Iterator;

import kotlin.sequences.Sequence;
import kotlin.text.StringsKt;

/**
 * The lines of a text, as Kotlin's lineSequence gives them.
 */
public final class LineSequence implements Sequence<String> {
    private final int tag;
    private final CharSequence text;

    public LineSequence(int tag, CharSequence text) {
        this.tag = tag;
        this.text = text;
    }

    @Override
    public Iterator<String> iterator() {
        return StringsKt.lineSequence(text).iterator();
    }
}
