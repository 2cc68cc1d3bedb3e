package unnamed;

import kotlin.text.StringsKt;

/**
 * Kotlin's String and CharSequence extension functions, receiver first unless noted. StringEquals,
 * StringPrefixes and StringNumbers are other names for this class. An int named {@code defaults}
 * is Kotlin's default-argument mask: the arguments it covers take Kotlin's defaults.
 */
public class KotlinStrings {
    KotlinStrings() {
    }

    public static CharSequence trim(final CharSequence text) {
        return StringsKt.trim(text);
    }

    public static CharSequence trimmed(final CharSequence text) {
        return trim(text);
    }

    public static boolean isBlank(final CharSequence text) {
        return StringsKt.isBlank(text);
    }

    public static String removePrefix(final String text, final CharSequence prefix) {
        return StringsKt.removePrefix(text, prefix);
    }

    public static String substringAfter(final String text, final String delimiter, final String missing) {
        return StringsKt.substringAfter(text, delimiter, missing);
    }

    public static String substringAfterChar(final String text, final char delimiter, final String missing) {
        return StringsKt.substringAfter(text, delimiter, missing);
    }

    public static String substringBefore(final String text, final char delimiter) {
        return StringsKt.substringBefore(text, delimiter, text);
    }

    /** The first n chars (receiver last). */
    public static String take(final int n, final String text) {
        return StringsKt.take(text, n);
    }

    public static String truncate(final int n, final String text) {
        return take(n, text);
    }

    public static boolean contains(final CharSequence text, final CharSequence other) {
        return contains(text, other, false);
    }

    public static boolean contains(final CharSequence text, final CharSequence other, final boolean ignoreCase) {
        return StringsKt.contains(text, other, ignoreCase);
    }

    public static boolean containsChar(final CharSequence text, final char ch) {
        return StringsKt.contains(text, ch, false);
    }

    public static boolean startsWith(final String text, final String prefix, final boolean ignoreCase) {
        return StringsKt.startsWith(text, prefix, ignoreCase);
    }

    public static int indexOf(final CharSequence text, final String other, final int startIndex, final int defaults) {
        return StringsKt.indexOf(text, other, startIndex, false);
    }

    public static int indexOfChar(final CharSequence text, final char ch, final int startIndex, final int defaults) {
        return StringsKt.indexOf(text, ch, startIndex, false);
    }

    public static java.util.List<String> splitOn(final CharSequence text, final char[] delimiters) {
        return StringsKt.split(text, delimiters, false, 0);
    }

    public static Integer toIntOrNull(final String text) {
        return StringsKt.toIntOrNull(text);
    }
}
