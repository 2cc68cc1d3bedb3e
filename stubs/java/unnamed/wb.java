package unnamed;

import androidx.biometric.BiometricPrompt;

import java.util.concurrent.Executor;

/** Stand-in for androidx BiometricViewModel, under the field letters the app's code uses. */
public final class wb {

    /** The executor the callback runs on. */
    public Executor d;

    public BiometricPrompt.AuthenticationCallback e;

    public BiometricCallbackConfig f;

    public BiometricPrompt.CryptoObject g;

    /** The negative button text when the fragment draws that button itself. */
    public CharSequence k;

    /** Waiting for the result of the device credential screen. */
    public boolean n;

    /** Some devices need the prompt shown a little later. */
    public boolean p;
}
