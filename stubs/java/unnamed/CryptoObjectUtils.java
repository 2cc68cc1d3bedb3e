/*
 * Generates an AES/GCM key under a fixed alias in the AndroidKeyStore and wraps a cipher set to
 * encrypt with it; any exception gives null.
 */
package unnamed;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import androidx.biometric.BiometricPrompt;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/** Stand-in for androidx CryptoObjectUtils. */
public final class CryptoObjectUtils {

    private CryptoObjectUtils() {
    }

    /** A crypto object that only makes the prompt ask for a strong biometric; null when the keystore cannot make one. */
    public static BiometricPrompt.CryptoObject createFakeCryptoObject() {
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
            return new BiometricPrompt.CryptoObject(cipher);
        } catch (final Exception e) {
            return null;
        }
    }
}
