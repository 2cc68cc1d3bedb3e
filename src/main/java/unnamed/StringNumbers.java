package unnamed;

/** Another name for KotlinStrings. */
public final class StringNumbers extends KotlinStrings {
    private StringNumbers() {
    }
}
