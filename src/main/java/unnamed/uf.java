package unnamed;

import java.nio.charset.Charset;

/** Another name for AppCharsets.DEFAULT. */
public final class uf {
    public static final Charset a = AppCharsets.DEFAULT;

    private uf() {
    }
}
