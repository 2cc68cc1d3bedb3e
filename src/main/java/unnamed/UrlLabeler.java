/*
 * Turns a server link or config string into a short display label. The link is trimmed and its
 * scheme read, and a usable "#" fragment becomes the label after URL-decoding, control-character
 * cleanup and truncation. Otherwise the label is a prefix chosen by the input's form, joined to a
 * short hash of the trimmed text.
 */
package unnamed;

import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.regex.Matcher;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.text.Charsets;
import kotlin.text.Regex;
import kotlin.text.RegexOption;
import kotlin.text.StringsKt;

public abstract class UrlLabeler {
    public static final Regex CONTROL_CHARS_PATTERN = new Regex("[\\p{Cntrl}\\p{Cf}]");
    /**
     * Matches dotted lower-case host names whose final label is 2 to 24 letters and not one of the
     * listed file extensions.
     */
    public static final Regex HOST_PATTERN = new Regex("\\b(?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.)+(?!(?:dat|json|txt|xml|so|apk|kt|java|log|conf|cfg|yaml|yml|bin|lang|util)\\b)[a-z]{2,24}\\b");
    public static final Regex IPV4_PATTERN = new Regex("\\b\\d{1,3}(\\.\\d{1,3}){3}\\b");
    public static final Regex IPV6_BRACKET_PATTERN = new Regex("\\[[0-9a-f:.]*:[0-9a-f:.]*\\]", RegexOption.IGNORE_CASE);
    public static final Regex IPV6_PATTERN = new Regex("(?<![0-9a-z:])[0-9a-f]{0,4}(:[0-9a-f]{0,4}){2,7}(?![0-9a-z:])", RegexOption.IGNORE_CASE);
    public static final Regex MAPPED_IPV4_PATTERN = new Regex("(?<![0-9a-z:])::ffff:\\d{1,3}(\\.\\d{1,3}){3}\\b", RegexOption.IGNORE_CASE);
    public static final Regex SCHEME_PREFIX_PATTERN = new Regex("^([a-z][a-z0-9+.-]{1,15})://", RegexOption.IGNORE_CASE);
    public static final Regex UUID_PATTERN = new Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}", RegexOption.IGNORE_CASE);
    public static final Regex URL_PATTERN = new Regex("\\b[a-z][a-z0-9+.-]{1,15}://\\S+", RegexOption.IGNORE_CASE);

    // Label for a link: its decoded "#" fragment when present, else the scheme and a short SHA-256 prefix.
    public static String buildLabel(String link) {
        String fragment;
        RegexMatch matchResult;
        String scheme;
        if (link == null || StringsKt.isBlank(link)) {
            // Null, empty and whitespace-only input all get the fixed fallback label without
            // hashing.
            return "\u0441\u0435\u0440\u0432\u0435\u0440";
        }
        String trimmed = StringsKt.trim(link).toString();
        Matcher matcher = SCHEME_PREFIX_PATTERN.toPattern().matcher(trimmed);
        if (!matcher.find(0)) {
            matchResult = null;
        } else {
            matchResult = new RegexMatch(matcher, trimmed);
        }
        String schemeGroup;
        if (matchResult == null || (schemeGroup = matchResult.groupValues().get(1)) == null) {
            scheme = null;
        } else {
            // Locale.ROOT keeps lower-casing independent of the device locale, so "HTTPS" always
            // becomes "https".
            scheme = schemeGroup.toLowerCase(Locale.ROOT);
        }
        String label = null;
        if (scheme != null) {
            // Splits at the first '#', so a fragment may itself contain further '#' characters.
            int hashIndex = StringsKt.indexOf(trimmed, '#', 0, false);
            if (hashIndex == -1) {
                label = "";
            } else {
                label = trimmed.substring(hashIndex + 1, trimmed.length());
            }
            // An empty fragment, or one containing "://", is rejected, so the hash label is used
            // instead.
            if (label.length() <= 0 || StringsKt.contains(label, "://", false)) {
                label = null;
                fragment = null;
            } else {
                fragment = label;
            }
        } else {
            fragment = null;
        }
        if (fragment != null) {
            Object rawFragment = fragment;
            Object decoded;
            try {
                // Malformed escapes such as "%zz" make URLDecoder throw; the raw fragment is then
                // used undecoded.
                decoded = URLDecoder.decode(label, "UTF-8");
            } catch (Throwable error) {
                decoded = new Failure(error);
            }
            String text = (String) (!(decoded instanceof Failure) ? decoded : rawFragment);
            if (text != null) {
                // Control and format characters become spaces and are then trimmed. If only such
                // characters remain, the label is empty and the hash path follows.
                String cleaned = StringsKt.trim(CONTROL_CHARS_PATTERN.replace(text, " ")).toString();
                if (cleaned != null) {
                    label = StringsKt.take(cleaned, 48);
                }
            } else {
                label = null;
            }
        }
        if (label != null && label.length() != 0) {
            return label;
        }
        MessageDigest sha256;
        try {
            sha256 = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw sneakyThrow(e);
        }
        // Hashes the trimmed text, so surrounding whitespace does not change the label.
        byte[] bytes = trimmed.getBytes(Charsets.UTF_8);
        byte[] digest = sha256.digest(bytes);
        String hash = CollectionsKt.joinToString(ArraysKt.take(digest, 3), "", "", "", -1, "...", new StringJoiner(3));
        // The prefix is the scheme if present, else "xray-json" for input starting with "{", else
        // the fallback label.
        return (scheme != null ? scheme : StringsKt.startsWith(trimmed, "{", false) ? "xray-json" : "\u0441\u0435\u0440\u0432\u0435\u0440") + " \u00b7 " + hash;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
