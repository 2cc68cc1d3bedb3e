package unnamed;

import kotlin.text.Regex;

/** Route IP entries that name a host to resolve (group 1) rather than an address or a "geoip:" list. */
public final class RegexRegistry {
    public static final Regex HOST_ENTRY = new Regex(
            "^((?:[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?\\.)+[A-Za-z][A-Za-z0-9-]*)$");

    private RegexRegistry() {
    }
}
