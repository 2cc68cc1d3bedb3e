package unnamed;

import java.util.regex.Matcher;

/**
 * A successful match (Kotlin's MatchResult) over input. groupValues, getValue and groups all give
 * the group texts, "" for a group that did not take part. MatchResult and ColorMatch are other names.
 */
public class RegexMatch {
    public final Matcher matcher;
    public final CharSequence input;

    public RegexMatch(final Matcher matcher, final CharSequence input) {
        this.matcher = matcher;
        this.input = input;
    }

    public final GroupList groupValues() {
        return new GroupList(this.matcher);
    }

    public final GroupList getValue() {
        return groupValues();
    }

    public final GroupList groups() {
        return groupValues();
    }
}
