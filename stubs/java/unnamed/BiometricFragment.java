package unnamed;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.biometric.BiometricPrompt;

import host.HostUser;

/**
 * Stand-in for androidx BiometricFragment: the fragment that shows the biometric prompt. The person
 * at the prompt is the host's stand-in user (HostUser).
 */
public final class BiometricFragment {

    public BiometricViewModel viewModel;

    public Handler handler;

    String tag;

    private FragmentActivity activity;

    void attach(FragmentActivity host) {
        activity = host;
        viewModel = (BiometricViewModel) host.viewModel(BiometricViewModel.class);
        handler = new Handler(Looper.getMainLooper());
    }

    public FragmentActivity getActivity() {
        return activity;
    }

    /** Before API 29 the fragment handles the device credential button itself. */
    public boolean isManagingDeviceCredentialButton() {
        return Build.VERSION.SDK_INT <= 28 && viewModel.promptInfo != null
                && AuthenticatorUtils.isDeviceCredentialAllowed(viewModel.promptInfo.authenticators);
    }

    public String getString(int resId) {
        return activity.getString(resId);
    }

    /** The device credential screen. */
    public void launchConfirmCredentialActivity() {
        prompt();
    }

    public void showPromptForAuthentication() {
        prompt();
    }

    private void prompt() {
        final BiometricViewModel model = viewModel;
        final boolean passes = HostUser.authenticates;
        model.clientExecutor.execute(() -> {
            model.awaitingResult = false;
            if (passes) {
                model.clientCallback.onAuthenticationSucceeded(new BiometricPrompt.AuthenticationResult(model.cryptoObject));
            } else {
                model.clientCallback.onAuthenticationError(BiometricPrompt.ERROR_USER_CANCELED, "Authentication canceled");
            }
        });
        // Dismissed: the next prompt gets a new fragment.
        activity.fragments.host.fragmentManager.remove(this);
    }
}
