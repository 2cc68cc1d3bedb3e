package unnamed;

/** Stand-in for androidx BiometricPrompt.PromptInfo (the app's title "Dalleto" is folded in). */
public final class PromptInfo {

    public final int authenticators;

    public PromptInfo(int authenticators) {
        this.authenticators = authenticators;
    }
}
