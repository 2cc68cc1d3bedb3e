package unnamed;

import androidx.biometric.BiometricPrompt;
import java.util.concurrent.Executor;

/** Stand-in for androidx BiometricViewModel: the state the biometric fragment shares with its client. */
public final class BiometricViewModel {

    /** The executor the callback runs on. */
    public Executor clientExecutor;

    public BiometricPrompt.AuthenticationCallback clientCallback;

    public PromptInfo promptInfo;

    public BiometricPrompt.CryptoObject cryptoObject;

    /** The negative button text when the fragment draws that button itself. */
    public CharSequence negativeButtonTextOverride;

    /** Waiting for the result of the device credential screen. */
    public boolean awaitingResult;

    /** Some devices need the prompt shown a little later. */
    public boolean delayingPrompt;
}
