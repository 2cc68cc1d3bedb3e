package unnamed;

/** Stand-in for GMS TaskExecutors. */
public final class ExecutorHolder {

    public static final MainExecutor MAIN = new MainExecutor();

    private ExecutorHolder() {
    }
}
