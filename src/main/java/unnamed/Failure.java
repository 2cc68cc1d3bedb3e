package unnamed;

/** A failed result (Kotlin's Result.Failure) holding its exception. p01 is another name. */
public class Failure {
    public final Throwable exception;

    public Failure(final Throwable exception) {
        this.exception = exception;
    }
}
