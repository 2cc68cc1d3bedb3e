/*
 * Runs the fragment's showPromptForAuthentication when executed.
 */
package unnamed;

/** Stand-in for androidx BiometricFragment.ShowPromptForAuthenticationRunnable. */
public final class ShowPromptForAuthenticationRunnable implements Runnable {

    private final BiometricFragment fragment;

    public ShowPromptForAuthenticationRunnable(BiometricFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.showPromptForAuthentication();
    }
}
