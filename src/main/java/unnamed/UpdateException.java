package unnamed;

/** A failed download; {@link #message} is the reason code handed to JS. */
public final class UpdateException extends Exception {
    public final String message;

    public UpdateException(String message) {
        super(message);
        this.message = message;
    }
}
