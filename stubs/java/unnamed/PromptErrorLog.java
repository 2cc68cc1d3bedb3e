package unnamed;

/** Library throws under one name: androidx biometric's argument checks and Kotlin's exhaustive when. */
public final class PromptErrorLog {

    private PromptErrorLog() {
    }

    public static void fail(String message) {
        throw new IllegalArgumentException(message);
    }

    /** The else of an exhaustive when, which cannot be reached. */
    public static void logUnknown() {
        Unreachable.fail();
    }
}
