package unnamed;

import androidx.biometric.BiometricPrompt;

/** Kotlin's radix check (CharsKt.checkRadix) and androidx's fake crypto object for the prompt. */
public final class DeviceCredentialUtil {
    private DeviceCredentialUtil() {
    }

    public static int checkRadix(final int radix) {
        return kotlin.text.CharsKt.checkRadix(radix);
    }

    public static BiometricPrompt.CryptoObject createCryptoObject() {
        return BiometricPrompt.CryptoObject.createFake();
    }
}
