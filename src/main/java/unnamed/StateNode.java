package unnamed;

/** A node of a job-state tree. */
public interface StateNode {
    boolean isActive();

    StateParent getParent();
}
