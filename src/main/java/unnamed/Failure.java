package unnamed;

/** A failed result (Kotlin's Result.Failure) holding its exception. */
public class Failure {
    public final Throwable exception;

    public Failure(final Throwable exception) {
        this.exception = exception;
    }
}
