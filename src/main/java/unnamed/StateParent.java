package unnamed;

/** The parent of a StateNode. */
public interface StateParent {
}
