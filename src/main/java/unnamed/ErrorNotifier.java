package unnamed;

/** Kotlin's error(message): always throws IllegalStateException(message). */
public final class ErrorNotifier {
    private ErrorNotifier() {
    }

    public static void fail(final Object message) {
        throw new IllegalStateException(String.valueOf(message));
    }

    public static void report(final Object message) {
        fail(message);
    }
}
