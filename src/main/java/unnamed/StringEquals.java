package unnamed;

/** Another name for KotlinStrings. */
public final class StringEquals extends KotlinStrings {
    private StringEquals() {
    }
}
