package unnamed;

/** Marks a text span as the app's own. */
public interface SpanMarker {
}
