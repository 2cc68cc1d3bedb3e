package unnamed;

import java.util.List;

/** Another name for a match's group texts (GroupList). */
public interface MatchValues extends List<String> {
}
