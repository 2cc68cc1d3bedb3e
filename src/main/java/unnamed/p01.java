package unnamed;

/** Another name for Failure. */
public final class p01 extends Failure {
    public p01(final Throwable exception) {
        super(exception);
    }
}
