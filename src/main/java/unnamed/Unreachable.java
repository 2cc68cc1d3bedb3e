package unnamed;

/** The else of an exhaustive when: always throws IllegalState. */
public final class Unreachable {
    private Unreachable() {
    }

    public static void fail() {
        throw new IllegalState();
    }
}
