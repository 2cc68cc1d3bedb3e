package unnamed;

import android.security.keystore.KeyGenParameterSpec;

/** Asks for a StrongBox-backed key (API 28 and later; callers check the level). */
public final class StrongBoxSupport {
    private StrongBoxSupport() {
    }

    public static KeyGenParameterSpec.Builder enable(final KeyGenParameterSpec.Builder builder) {
        return builder.setIsStrongBoxBacked(true);
    }
}
