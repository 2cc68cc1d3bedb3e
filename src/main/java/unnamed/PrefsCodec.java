package unnamed;

/** SealKeyProvider under the name DalletoVpnService reads sealed prefs with: decode = open. */
public final class PrefsCodec extends SealKeyProvider {
    public static final PrefsCodec INSTANCE = new PrefsCodec();

    public Object decode(String sealed) {
        return open(sealed);
    }
}
