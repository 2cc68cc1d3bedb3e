package unnamed;

/** Another name for UrlBuilder. */
public final class StringJoins extends UrlBuilder {
    private StringJoins() {
    }
}
