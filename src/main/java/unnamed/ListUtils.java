package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;

/** List helpers (Kotlin's listOf, zip, distinct, ...); the rest comes from CollectionUtils. */
public class ListUtils extends CollectionUtils {
    ListUtils() {
    }

    public static <T> List<T> listOf(final T element) {
        return CollectionsKt.listOf(element);
    }

    public static <T> List<T> of(final T element) {
        return listOf(element);
    }

    public static <T> ArrayList<List<T>> chunks(final Iterable<? extends T> items) {
        return inBatches(items);
    }

    /** Pairs (receiver[i], other[i]) as ValuePair, as long as the shorter list (receiver last). */
    public static ArrayList<ValuePair> zip(final Iterable<?> other, final Iterable<?> receiver) {
        final List<Pair<Object, Object>> zipped = CollectionsKt.zip(receiver, other);
        final ArrayList<ValuePair> pairs = new ArrayList<>(zipped.size());
        for (final Pair<Object, Object> pair : zipped) {
            pairs.add(new ValuePair(pair.getFirst(), pair.getSecond()));
        }
        return pairs;
    }

    public static <T> List<T> distinct(final Iterable<? extends T> items) {
        return CollectionsKt.distinct(items);
    }

    public static <T> List<T> filterNotNull(final Iterable<? extends T> items) {
        return CollectionsKt.filterNotNull(items);
    }

    public static <T extends Comparable<? super T>> List<T> sorted(final Iterable<? extends T> items) {
        return CollectionsKt.sorted(items);
    }

    // What a download answer means for a part file holding `bytes` of `size` (README, "Updates").
    public static RangeResult parseRange(final int code, final long bytes, final long size, final String contentRange,
            final long contentLength) {
        if (code == 200) {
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
        if (length != size) {
            return "size";
        }
        if (!actualSha256.equalsIgnoreCase(sha256)) {
            return "sha256";
        }
        if (archive.packageName == null || !archive.packageName.equals(packageName)) {
            return "package";
        }
        if (archive.versionCode != versionCode) {
            return "version";
        }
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

    // DalletoWidget's name for the widget refresh.
    public static void update(final android.content.Context context) {
        WidgetRefresher.refreshAll(context);
    }
}
