package unnamed;

import android.content.Context;
import android.hardware.biometrics.BiometricManager;

/**
 * Stand-in for androidx BiometricManager.DefaultInjector, which also answers
 * BiometricManager.canAuthenticate through the platform's BiometricManager (the device's state).
 */
public final class ContextFactory {

    private final Context context;

    public ContextFactory(Context context, int kind) {
        this.context = context;
    }

    /** 0 (BIOMETRIC_SUCCESS) when the user can authenticate with the given authenticators. */
    public int canAuthenticate(int authenticators) {
        return context.getSystemService(BiometricManager.class).canAuthenticate(authenticators);
    }
}
