/*
 * State node with no parent that holds only an active flag, fixed at construction.
 */
package unnamed;

public final class EmptyState implements StateNode {
    public final boolean active;

    @Override
    public final boolean isActive() {
        return this.active;
    }

    @Override
    public final StateParent getParent() {
        // A null parent marks this node as a root.
        return null;
    }

    @Override
    public final String toString() {
        // Yields "Empty{Active}" when active and "Empty{New}" otherwise.
        return new StringBuilder("Empty{").append(this.active ? "Active" : "New").append('}').toString();
    }

    public EmptyState(final boolean active) {
        this.active = active;
    }
}
