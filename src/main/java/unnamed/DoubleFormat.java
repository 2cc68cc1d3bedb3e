package unnamed;

/** True when the text is a number Double.parseDouble accepts (Kotlin's screen before toDoubleOrNull). */
public final class DoubleFormat {
    private DoubleFormat() {
    }

    public static boolean matches(final String text) {
        try {
            Double.parseDouble(text);
            return true;
        } catch (final NumberFormatException e) {
            return false;
        }
    }
}
