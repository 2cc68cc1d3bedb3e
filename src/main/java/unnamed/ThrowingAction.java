package unnamed;

/** Another name for Task: a body whose checked exceptions escape unchecked. */
public interface ThrowingAction extends Task {
}
