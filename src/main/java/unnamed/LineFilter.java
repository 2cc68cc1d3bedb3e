package unnamed;

import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

/**
 * Steps for reading a list file: tag 6 trims a line, tag 7 keeps lines that are neither blank
 * nor a '#' comment.
 */
public final class LineFilter implements Function1 {
    private final int tag;

    public LineFilter(int tag) {
        this.tag = tag;
    }

    @Override
    public Object invoke(Object value) {
        String line = (String) value;
        if (tag == 6) {
            return StringsKt.trim((CharSequence) line).toString();
        }
        return !StringsKt.isBlank(line) && !line.startsWith("#");
    }
}
