/*
 * Turns BiometricPrompt callbacks into one promise resolution: whichever of success or error
 * arrives first wins the compare-and-set, and later callbacks do nothing. onAuthenticationFailed
 * is not overridden, so a rejected attempt leaves the promise pending until success or error.
 */
package unnamed;

import androidx.biometric.BiometricPrompt;

import com.facebook.react.bridge.Promise;

import java.util.concurrent.atomic.AtomicBoolean;

/** The biometric prompt's outcome for DalletoVpnModule.authenticate(): success true, an error (cancel too) false, once. */
public final class AuthResultCallback extends BiometricPrompt.AuthenticationCallback {
    private final Promise promise;
    private final AtomicBoolean settled = new AtomicBoolean();

    public AuthResultCallback(final Promise promise) {
        this.promise = promise;
    }

    @Override
    public void onAuthenticationError(final int errorCode, final CharSequence errString) {
        if (this.settled.compareAndSet(false, true)) {
            this.promise.resolve(Boolean.FALSE);
        }
    }

    @Override
    public void onAuthenticationSucceeded(final BiometricPrompt.AuthenticationResult result) {
        if (this.settled.compareAndSet(false, true)) {
            this.promise.resolve(Boolean.TRUE);
        }
    }
}
