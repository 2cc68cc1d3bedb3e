package unnamed;

/**
 * Scroll commands forwarded to a view, which is passed untyped.
 */
public interface ScrollBridge {
    void flashScrollIndicators(Object view);

    void scrollTo(Object view, ScrollCallback callback);

    void scrollToEnd(Object view, ScrollEndCallback endCallback);
}
