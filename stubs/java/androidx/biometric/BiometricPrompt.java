package androidx.biometric;

import javax.crypto.Cipher;

/**
 * Stand-in for the types of androidx.biometric.BiometricPrompt the app uses: the callback it
 * implements, the result and the crypto object. The prompt itself is unnamed.BiometricFragment.
 */
public final class BiometricPrompt {

    public static final int ERROR_USER_CANCELED = 10;

    private BiometricPrompt() {
    }

    public abstract static class AuthenticationCallback {

        public void onAuthenticationError(int errorCode, CharSequence errString) {
        }

        public void onAuthenticationSucceeded(AuthenticationResult result) {
        }
    }

    public static final class AuthenticationResult {

        public final CryptoObject cryptoObject;

        public AuthenticationResult(CryptoObject cryptoObject) {
            this.cryptoObject = cryptoObject;
        }
    }

    public static final class CryptoObject {

        public final Cipher cipher;

        public CryptoObject(Cipher cipher) {
            this.cipher = cipher;
        }
    }
}
