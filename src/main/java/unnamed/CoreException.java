package unnamed;

/** The native core refused a call (its "error" text is the message). */
public final class CoreException extends IllegalStateException {
    public CoreException(String message) {
        super(message);
    }
}
