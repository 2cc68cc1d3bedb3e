package unnamed;

import java.nio.charset.Charset;

import kotlin.text.Charsets;

/** The app's text charset, UTF-8 (Kotlin's Charsets.UTF_8). uf.a is the same. */
public final class AppCharsets {
    public static final Charset DEFAULT = Charsets.UTF_8;

    private AppCharsets() {
    }
}
