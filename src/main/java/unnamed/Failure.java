package unnamed;

/** A failed result (Kotlin's Result.Failure) holding its exception. p01 is another name. */
public class Failure {
    public final Throwable exception;

    public Failure(final Throwable exception) {
        this.exception = exception;
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof Failure && Equality.areEqual(this.exception, ((Failure) other).exception);
    }

    @Override
    public int hashCode() {
        return this.exception == null ? 0 : this.exception.hashCode();
    }

    @Override
    public String toString() {
        return "Failure(" + this.exception + ')';
    }
}
