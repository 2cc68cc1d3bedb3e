package unnamed;

import java.util.regex.Matcher;

/** Another name for RegexMatch. */
public final class ColorMatch extends RegexMatch {
    public ColorMatch(final Matcher matcher, final CharSequence input) {
        super(matcher, input);
    }
}
