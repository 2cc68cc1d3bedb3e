package unnamed;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.biometric.BiometricPrompt;

import host.HostUser;

/**
 * Stand-in for androidx BiometricFragment, under the letters the app's code uses: the fragment that
 * shows the biometric prompt. The person at the prompt is the host's stand-in user (HostUser).
 */
public final class nb {

    /** The view model (mViewModel). */
    public wb X;

    public Handler W;

    String tag;

    private FragmentActivityHost activity;

    void attach(FragmentActivityHost host) {
        activity = host;
        X = (wb) host.viewModel(wb.class);
        W = new Handler(Looper.getMainLooper());
    }

    /** getActivity(). */
    public FragmentActivityHost c() {
        return activity;
    }

    /** isManagingDeviceCredentialButton(): before API 29 the fragment handles the credential button. */
    public boolean G() {
        return Build.VERSION.SDK_INT <= 28 && X.f != null
                && BiometricCallbackConfig.isDeviceCredentialAllowed(X.f.authenticators);
    }

    /** getString(int). */
    public String h(int resId) {
        return activity.getString(resId);
    }

    /** launchConfirmCredentialActivity(): the device credential screen. */
    public void I() {
        prompt();
    }

    /** showPromptForAuthentication(). */
    public void N() {
        prompt();
    }

    private void prompt() {
        final wb model = X;
        final boolean passes = HostUser.authenticates;
        model.d.execute(() -> {
            model.n = false;
            if (passes) {
                model.e.onAuthenticationSucceeded(new BiometricPrompt.AuthenticationResult(model.g));
            } else {
                model.e.onAuthenticationError(BiometricPrompt.ERROR_USER_CANCELED, "Authentication canceled");
            }
        });
        // Dismissed: the next prompt gets a new fragment.
        activity.fragments.host.fragmentManager.remove(this);
    }
}
