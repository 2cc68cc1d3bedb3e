package unnamed;

import java.util.List;
import java.util.regex.Matcher;

/**
 * A successful match over input, as Kotlin's Regex.find gives it: groupValues are the group texts, ""
 * for a group that did not take part.
 */
public final class RegexMatch {
    public final Matcher matcher;
    public final CharSequence input;

    public RegexMatch(final Matcher matcher, final CharSequence input) {
        this.matcher = matcher;
        this.input = input;
    }

    public List<String> groupValues() {
        return new GroupList(this.matcher);
    }
}
