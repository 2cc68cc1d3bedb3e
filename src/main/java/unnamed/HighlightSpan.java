package unnamed;

import android.text.style.BackgroundColorSpan;

/**
 * Background colour span tagged as a SpanMarker. The int is the colour.
 */
public final class HighlightSpan extends BackgroundColorSpan implements SpanMarker {
    public HighlightSpan(final int n) {
        super(n);
    }
}
