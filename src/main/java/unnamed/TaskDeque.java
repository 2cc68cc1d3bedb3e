package unnamed;

/** A double-ended queue of tasks. */
public interface TaskDeque {
    boolean isEmpty();

    Object removeFirst();
}
