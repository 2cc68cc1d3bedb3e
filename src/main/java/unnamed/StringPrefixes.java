package unnamed;

/** Another name for KotlinStrings. */
public final class StringPrefixes extends KotlinStrings {
    private StringPrefixes() {
    }
}
