package unnamed;

import android.content.Context;

/**
 * Stand-in for androidx BiometricManager.DefaultInjector, which answers BiometricManager.canAuthenticate
 * through the platform's BiometricManager (the device's state).
 */
public final class DefaultInjector {

    private final Context context;

    public DefaultInjector(Context context, int kind) {
        this.context = context;
    }

    /** 0 (BIOMETRIC_SUCCESS) when the user can authenticate with the given authenticators. */
    public int canAuthenticate(int authenticators) {
        return context.getSystemService(android.hardware.biometrics.BiometricManager.class).canAuthenticate(authenticators);
    }
}
