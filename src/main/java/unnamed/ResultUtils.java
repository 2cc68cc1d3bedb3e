package unnamed;

/** Kotlin's Result.exceptionOrNull for a result held as a plain value or a Failure. */
public final class ResultUtils {
    private ResultUtils() {
    }

    public static Throwable exceptionOrNull(final Object result) {
        return result instanceof Failure ? ((Failure) result).exception : null;
    }
}
