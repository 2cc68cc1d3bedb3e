package unnamed;

/** Kotlin string templates: the parts joined as text (null gives "null"). StringJoins is another name. */
public class UrlBuilder {
    UrlBuilder() {
    }

    public static String concat(final Object... parts) {
        final StringBuilder builder = new StringBuilder();
        for (final Object part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }

    public static String build(final Object... parts) {
        return concat(parts);
    }

    public static String format(final Object... parts) {
        return concat(parts);
    }

    /** The prefix followed by the index (index first, as called). */
    public static String tagWithIndex(final int index, final String prefix) {
        return concat(prefix, index);
    }
}
