package unnamed;

/** Stand-in for androidx BiometricManager: whether the user can authenticate, as its injector answers. */
public final class BiometricManager {

    private final DefaultInjector injector;

    public BiometricManager(DefaultInjector injector) {
        this.injector = injector;
    }

    /** 0 (BIOMETRIC_SUCCESS) when the user can authenticate with the given authenticators. */
    public int canAuthenticate(int authenticators) {
        return injector.canAuthenticate(authenticators);
    }
}
