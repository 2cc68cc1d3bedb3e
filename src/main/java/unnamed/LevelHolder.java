package unnamed;

/**
 * Span marker that carries only an integer level, fixed at construction.
 */
public final class LevelHolder implements SpanMarker {
    public final int level;

    public LevelHolder(final int level) {
        this.level = level;
    }
}
