package unnamed;

/** androidx's authenticator checks, under the name the app's prompt code uses. */
public class AuthFlags {

    AuthFlags() {
    }

    public static boolean isSupportedCombination(final int authenticators) {
        return BiometricCallbackConfig.isSupportedCombination(authenticators);
    }

    public static boolean isDeviceCredentialAllowed(final int authenticators) {
        return BiometricCallbackConfig.isDeviceCredentialAllowed(authenticators);
    }
}
