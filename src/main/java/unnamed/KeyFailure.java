package unnamed;

/** A device-key operation refused with a short code (bad_alias, bad_challenge, format, no_key, failed). */
public final class KeyFailure extends Exception {
    public final String code;

    public KeyFailure(final String code) {
        super(code);
        this.code = code;
    }
}
