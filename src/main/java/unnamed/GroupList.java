package unnamed;

import java.util.AbstractList;
import java.util.regex.MatchResult;

/** The group texts of a match, group 0 first; "" for a group that did not take part. */
public final class GroupList extends AbstractList<String> {
    private final MatchResult match;

    public GroupList(final MatchResult match) {
        this.match = match;
    }

    @Override
    public String get(final int index) {
        final String group = this.match.group(index);
        return group == null ? "" : group;
    }

    @Override
    public int size() {
        return this.match.groupCount() + 1;
    }
}
