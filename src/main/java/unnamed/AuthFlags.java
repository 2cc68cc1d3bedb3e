package unnamed;

/** Null-safe equals under the names the callers use (areEqual from Equality), and androidx's authenticator checks. */
public class AuthFlags extends Equality {
    AuthFlags() {
    }

    public static boolean sameServer(final Object first, final Object second) {
        return areEqual(first, second);
    }

    public static boolean isSupportedCombination(final int authenticators) {
        return BiometricCallbackConfig.isSupportedCombination(authenticators);
    }

    public static boolean isDeviceCredentialAllowed(final int authenticators) {
        return BiometricCallbackConfig.isDeviceCredentialAllowed(authenticators);
    }
}
