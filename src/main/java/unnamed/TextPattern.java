package unnamed;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.text.RegexOption;

/** A compiled regular expression (Kotlin's Regex). ColorRegex extends it. */
public class TextPattern {
    public final Pattern pattern;

    public TextPattern(final String regex) {
        this.pattern = Pattern.compile(regex);
    }

    /** option is the ordinal of a Kotlin RegexOption (0 = IGNORE_CASE). */
    public TextPattern(final String regex, final int option) {
        int flags = RegexOption.values()[option].getValue();
        if ((flags & Pattern.CASE_INSENSITIVE) != 0) {
            flags |= Pattern.UNICODE_CASE;
        }
        this.pattern = Pattern.compile(regex, flags);
    }

    /** True when the whole input matches. */
    public final boolean matches(final CharSequence input) {
        return this.pattern.matcher(input).matches();
    }

    public final String replace(final CharSequence input, final String replacement) {
        return this.pattern.matcher(input).replaceAll(replacement);
    }

    /** The first match, or null. */
    public final RegexMatch find(final CharSequence input) {
        final Matcher matcher = this.pattern.matcher(input);
        return matcher.find(0) ? new RegexMatch(matcher, input) : null;
    }

    /** A match of the whole input, or null. */
    public final ColorMatch match(final CharSequence input) {
        final Matcher matcher = this.pattern.matcher(input);
        return matcher.matches() ? new ColorMatch(matcher, input) : null;
    }
}
