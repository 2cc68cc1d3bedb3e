package unnamed;

import java.util.Iterator;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * Lazy iterable whose iterator kind is chosen by mode. Mode 0 walks a CharSequence, mode 1 maps
 * each element, and any other value flattens.
 */
public final class IterableWrapper implements IterableSource {
    public final int mode;
    public final Object source;
    public final Transform transform;
    public IterableWrapper(CharSequence source, Function2 function2) {
        this.mode = 0;
        // A null sequence throws here, at construction, not later during iteration.
        source.getClass();
        this.source = source;
        this.transform = (Transform) function2;
    }

    public IterableWrapper(IterableSource iterableSource, Function1 transformation, int mode) {
        this.mode = mode;
        this.source = iterableSource;
        this.transform = (Transform) transformation;
    }

    @Override
    public final Iterator iterator() {
        switch (this.mode) {
            case IterableWrapper.CHAR_SEQ_MODE /*0*/:
                return new CharSeqIterator(this);
            case IterableWrapper.MAPPED_MODE /*1*/:
                return new MappedIterator(this);
            default:
                return new FlatteningIterator(this);
        }
    }
    static final int MAPPED_MODE = 1;
    static final int CHAR_SEQ_MODE = 0;
}
