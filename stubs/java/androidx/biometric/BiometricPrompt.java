package androidx.biometric;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Stand-in for the types of androidx.biometric.BiometricPrompt the app uses: the callback it
 * implements, the result and the crypto object. The prompt itself is unnamed.nb.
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

        /**
         * A crypto object that only makes the prompt ask for a strong biometric (androidx's
         * CryptoObjectUtils.createFakeCryptoObject); null when the keystore cannot make one.
         */
        public static CryptoObject createFake() {
            try {
                final String alias = "androidxBiometric";
                final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                final KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                generator.init(new KeyGenParameterSpec.Builder(alias,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .build());
                generator.generateKey();
                final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, (SecretKey) keyStore.getKey(alias, null));
                return new CryptoObject(cipher);
            } catch (final Exception e) {
                return null;
            }
        }
    }
}
