/*
 * Gets or creates the AES key under ALIAS in AndroidKeyStore and uses it to decrypt strings in the
 * sealed format. secretKey() loads the keystore on each call and generates the key only when no
 * secret-key entry exists, holding the class lock so two threads cannot both generate it. open()
 * checks the prefix, splits the decoded bytes into the IV and the ciphertext with its tag, and
 * decrypts them with that key. Any failure is rethrown unchanged through sneakyThrow, checked
 * exceptions included.
 */
package unnamed;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * The app's sealing key (AES-256-GCM, kept in AndroidKeyStore) and the reader of sealed strings:
 * "sealed1:" + Base64 NO_WRAP of the 12-byte IV followed by ciphertext and tag.
 */
public class SealKeyProvider {
    public static final SealKeyProvider INSTANCE = new SealKeyProvider();
    private static final String ALIAS = "dalleto.seal";
    private static final String PREFIX = "sealed1:";

    public final SecretKey secretKey() {
        try {
            synchronized (SealKeyProvider.class) {
                final KeyStore store = KeyStore.getInstance("AndroidKeyStore");
                // An AndroidKeyStore must be loaded before it can be read; it takes no stream or
                // password, hence null.
                store.load(null);
                final KeyStore.Entry entry = store.getEntry(ALIAS, null);
                if (entry instanceof KeyStore.SecretKeyEntry) {
                    return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
                }
                final KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setKeySize(256)
                        .build());
                // The generated key stays in the keystore under ALIAS, so later calls return it
                // through getEntry.
                return generator.generateKey();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /** The plain text of a sealed string; throws when it is not one or does not authenticate. */
    public final String open(String sealed) {
        if (sealed == null || !sealed.startsWith(PREFIX)) {
            throw new IllegalArgumentException("not a sealed value");
        }
        try {
            final byte[] raw = Base64.decode(sealed.substring(PREFIX.length()), Base64.NO_WRAP);
            final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Uses a 128-bit tag, with the first 12 decoded bytes as the IV; a value that decodes
            // to fewer than 12 bytes fails here.
            cipher.init(Cipher.DECRYPT_MODE, secretKey(), new GCMParameterSpec(128, raw, 0, 12));
            // doFinal checks the tag and throws AEADBadTagException when the data or the key does
            // not match.
            return new String(cipher.doFinal(Arrays.copyOfRange(raw, 12, raw.length)), StandardCharsets.UTF_8);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at run time, so the original Throwable escapes as it is. The
        // RuntimeException return type only lets callers write "throw sneakyThrow(...)".
        throw (T) thrown;
    }
}
