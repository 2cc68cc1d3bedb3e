package unnamed;

import java.util.List;

/** Another name for EmptyList. */
public final class EmptyLists extends EmptyList {
    public static final List EMPTY = INSTANCE;

    private EmptyLists() {
    }
}
