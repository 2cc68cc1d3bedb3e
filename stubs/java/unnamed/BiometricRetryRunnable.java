package unnamed;

/** Stand-in for androidx BiometricFragment.ShowPromptForAuthenticationRunnable. */
public final class BiometricRetryRunnable implements Runnable {

    private final nb fragment;

    public BiometricRetryRunnable(nb fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.N();
    }
}
