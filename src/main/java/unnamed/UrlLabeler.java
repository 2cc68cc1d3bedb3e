package unnamed;

import java.net.URLDecoder;
import java.nio.charset.Charset;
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
     * Dotted names ending in a common file extension such as json or apk are excluded, so file
     * names are not taken as hosts.
     */
    public static final Regex HOST_PATTERN = new Regex("\\b(?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.)+(?!(?:dat|json|txt|xml|so|apk|kt|java|log|conf|cfg|yaml|yml|bin|lang|util)\\b)[a-z]{2,24}\\b");
    public static final Regex IPV4_PATTERN = new Regex("\\b\\d{1,3}(\\.\\d{1,3}){3}\\b");
    public static final Regex IPV6_BRACKET_PATTERN = new Regex("\\[[0-9a-f:.]*:[0-9a-f:.]*\\]", RegexOption.IGNORE_CASE);
    /**
     * The lookarounds stop matches inside longer hex or colon runs. Two to seven colon groups
     * cover compressed forms such as ::1.
     */
    public static final Regex IPV6_PATTERN = new Regex("(?<![0-9a-z:])[0-9a-f]{0,4}(:[0-9a-f]{0,4}){2,7}(?![0-9a-z:])", RegexOption.IGNORE_CASE);
    public static final Regex MAPPED_IPV4_PATTERN = new Regex("(?<![0-9a-z:])::ffff:\\d{1,3}(\\.\\d{1,3}){3}\\b", RegexOption.IGNORE_CASE);
    public static final Regex SCHEME_PREFIX_PATTERN = new Regex("^([a-z][a-z0-9+.-]{1,15})://", RegexOption.IGNORE_CASE);
    public static final Regex UUID_PATTERN = new Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}", RegexOption.IGNORE_CASE);
    public static final Regex URL_PATTERN = new Regex("\\b[a-z][a-z0-9+.-]{1,15}://\\S+", RegexOption.IGNORE_CASE);

    // Label for a link: its decoded "#" fragment when present, else the scheme and a short SHA-256 prefix.
    public static String buildLabel(String str) {
        String str2;
        RegexMatch matchResult;
        String str3;
        // Null or blank input gets the fixed default label, without a hash.
        if (str == null || StringsKt.isBlank(str)) {
            return "\u0441\u0435\u0440\u0432\u0435\u0440";
        }
        String obj = StringsKt.trim(str).toString();
        SCHEME_PREFIX_PATTERN.getClass();
        obj.getClass();
        Matcher matcher = SCHEME_PREFIX_PATTERN.toPattern().matcher(obj);
        matcher.getClass();
        if (!matcher.find(0)) {
            matchResult = null;
        } else {
            matchResult = new RegexMatch(matcher, obj);
        }
        String str4;
        // The scheme is lowercased with Locale.ROOT, so the label does not depend on the device
        // locale.
        if (matchResult == null || (str4 = (String) matchResult.groupValues().get(1)) == null) {
            str3 = null;
        } else {
            str3 = str4.toLowerCase(Locale.ROOT);
            str3.getClass();
        }
        String str5 = null;
        if (str3 != null) {
            obj.getClass();
            int indexOfChar = StringsKt.indexOf(obj, '#', 0, false);
            if (indexOfChar == -1) {
                str5 = "";
            } else {
                str5 = obj.substring(indexOfChar + 1, obj.length());
            }
            // The fragment is used only for links that have a scheme. An empty fragment, or one
            // that itself contains ://, is ignored.
            if (str5.length() <= 0 || StringsKt.contains(str5, "://", false)) {
                str5 = null;
                str2 = null;
            } else {
                str2 = str5;
            }
        } else {
            str2 = null;
        }
        if (str2 != null) {
            Object obj2 = str2;
            Object decoded;
            try {
                decoded = URLDecoder.decode(str5, "UTF-8");
            } catch (Throwable th) {
                decoded = new Failure(th);
            }
            // If decoding fails, for example on a malformed % escape, the raw fragment is used
            // instead.
            String text = (String) (!(decoded instanceof Failure) ? decoded : obj2);
            if (text != null) {
                // Control and format characters become spaces. The result is then trimmed and cut
                // to 48 characters.
                String cleaned = StringsKt.trim(CONTROL_CHARS_PATTERN.replace(text, " ")).toString();
                if (cleaned != null) {
                    str5 = StringsKt.take(cleaned, 48);
                }
            } else {
                str5 = null;
            }
        }
        // A fragment that cleans down to nothing falls through to the hash label.
        if (str5 != null && str5.length() != 0) {
            return str5;
        }
        MessageDigest instance;
        try {
            instance = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw sneakyThrow(e);
        }
        Charset charset = Charsets.UTF_8;
        byte[] bytes = obj.getBytes(charset);
        bytes.getClass();
        byte[] digest = instance.digest(bytes);
        digest.getClass();
        // The whole trimmed input is hashed, but only the first 3 digest bytes go into the label,
        // so different links can share a label.
        String join = CollectionsKt.joinToString(ArraysKt.take(digest, 3), "", "", "", -1, "...", new StringJoiner(3));
        // The prefix is the scheme, else xray-json for input starting with '{', else the default
        // label. It is joined to the hash by a middle dot.
        return (str3 != null ? str3 : StringsKt.startsWith(obj, "{", false) ? "xray-json" : "\u0441\u0435\u0440\u0432\u0435\u0440") + " \u00b7 " + join;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
