package unnamed;

/** The result of a body that returns nothing (Kotlin's Unit); INSTANCE and VALUE are the one value. */
public final class UnitResult {
    public static final UnitResult INSTANCE = new UnitResult();
    public static final UnitResult VALUE = INSTANCE;

    private UnitResult() {
    }
}
