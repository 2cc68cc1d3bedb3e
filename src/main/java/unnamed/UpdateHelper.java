/*
 * Gives the updater its stateless checks, from where downloads are kept and how they are hashed to
 * how a resumed download's HTTP answer is read and whether the finished APK is accepted.
 * parseRange decides whether a part file is rewritten, appended to or already complete.
 * checkUpdate then compares the finished file against the expected size, hash, package, version
 * and signers.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The updater's file and package helpers. */
public final class UpdateHelper {

    public static long versionCode(UpdateHelper companion, PackageInfo info) {
        // getLongVersionCode exists only from API 28, so older releases fall back to the int
        // versionCode field.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    // Downloads and their part files live here, directly in one private folder.
    public static File updatesDir(Context context) {
        File dir = new File(context.getFilesDir(), "updates");
        // The result of mkdirs is not checked, and it is also false when the folder already
        // exists.
        dir.mkdirs();
        return dir;
    }

    public static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The high nibble comes first. Masking with 15 strips the sign extension of negative
            // bytes, so the byte 0xAB yields "a" then "b", because forDigit returns lowercase
            // letters.
            out.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
        }
        return out.toString();
    }

    public static String sha256(UpdateHelper companion, File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            int read;
            // read returns -1 only at end of stream. A zero-length read just adds nothing to the
            // digest.
            while ((read = in.read(buffer)) >= 0) {
                digest.update(buffer, 0, read);
            }
        }
        return hex(digest.digest());
    }

    // What a download answer means for a part file holding `bytes` of `size` (README, "Updates").
    public static RangeResult parseRange(final int code, final long bytes, final long size, final String contentRange,
            final long contentLength) {
        if (code == 200) {
            // A 200 means the server ignored the Range request and is sending the whole file, so
            // the part file is rewritten from the start. Any stated length must equal size: with
            // size 1000, a Content-Length of 1000 or -1 gives REWRITE, and 600 gives a size
            // failure.
            return contentLength == -1 || contentLength == size ? RangeStatus.REWRITE : new RangeFailure("size");
        }
        final Matcher m = contentRange == null ? null
                : Pattern.compile("bytes (?:(\\d{1,18})-(\\d{1,18})|\\*)/(\\d{1,18}|\\*)").matcher(contentRange.trim());
        final boolean parsed = m != null && m.matches();
        if (code == 416 && parsed && m.group(1) == null && m.group(3).equals(Long.toString(bytes))) {
            return RangeStatus.COMPLETE;
        }
        if (code != 206) {
            return new RangeFailure("http_" + code);
        }
        if (!parsed || m.group(1) == null) {
            return new RangeFailure("range");
        }
        // The total may be "*" for unknown; otherwise it must equal the expected size.
        if (!m.group(3).equals("*") && !m.group(3).equals(Long.toString(size))) {
            return new RangeFailure("size");
        }
        if (Long.parseLong(m.group(1)) != bytes || Long.parseLong(m.group(2)) != size - 1) {
            return new RangeFailure("range");
        }
        return contentLength == -1 || contentLength == size - bytes ? RangeStatus.APPEND : new RangeFailure("size");
    }

    // "ok", or the first check a downloaded APK fails (README, "Updates").
    public static String checkUpdate(final long size, final long length, final String sha256, final String actualSha256,
            final String packageName, final long versionCode, final ArchiveInfo archive, final long selfVersion,
            final Set<String> installed) {
        // The checks run in a fixed order and the first failure names the result, so a short file
        // reports "size" before its hash is compared.
        if (length != size) {
            return "size";
        }
        // Case is ignored, so an expected hash in upper case still matches the lowercase output of
        // hex.
        if (!actualSha256.equalsIgnoreCase(sha256)) {
            return "sha256";
        }
        if (archive.packageName == null || !archive.packageName.equals(packageName)) {
            return "package";
        }
        if (archive.versionCode != versionCode) {
            return "version";
        }
        // The archive must be strictly newer than the running app, even when it matches the
        // expected version exactly.
        if (archive.versionCode <= selfVersion) {
            return "downgrade";
        }
        // The archive's signers include its rotation history, so an APK signed with a newer key still
        // carries the installed one.
        if (installed.isEmpty() || !archive.signers.containsAll(installed)) {
            return "signature";
        }
        return "ok";
    }
}
