package unnamed;

/** Another name for EmptyList. */
public final class EmptyListObject extends EmptyList {
    private EmptyListObject() {
    }
}
