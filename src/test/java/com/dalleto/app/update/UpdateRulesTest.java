/*
 * Pins two pure UpdateHelper decisions with fixed numbers: how a download reply relates to the
 * part file, and which failure checkUpdate reports first. The range helper fixes the expected
 * total at 1000. The check helper uses an archive of version 5 signed by "old" and "new", an
 * expected size of 1000 and a digest of "AB12".
 */
package com.dalleto.app.update;

import static org.junit.Assert.assertEquals;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;

import unnamed.ArchiveInfo;
import unnamed.RangeFailure;
import unnamed.RangeResult;
import unnamed.RangeStatus;
import unnamed.UpdateHelper;

/** The updater's rules: how a download answer continues the part file, and the APK checks in order. */
@RunWith(host.HostRunner.class)
public class UpdateRulesTest {

    private static RangeResult range(int code, long bytes, String contentRange, long contentLength) {
        return UpdateHelper.parseRange(code, bytes, 1000, contentRange, contentLength);
    }

    @Test
    public void rangeAnswers() {
        // Holding 400 bytes, a 206 must run from 400 to 999; a total of "*" and an unknown length
        // of -1 pass. Wrong bounds or a missing or malformed header give "range", and a total
        // other than 1000 or a length other than the 600 left gives "size".
        assertEquals(RangeStatus.APPEND, range(206, 400, "bytes 400-999/1000", 600));
        assertEquals(RangeStatus.APPEND, range(206, 400, "bytes 400-999/*", -1));
        assertEquals(new RangeFailure("range"), range(206, 400, "bytes 0-999/1000", 1000));
        assertEquals(new RangeFailure("range"), range(206, 400, "bytes 400-998/1000", 599));
        assertEquals(new RangeFailure("range"), range(206, 400, null, 600));
        assertEquals(new RangeFailure("range"), range(206, 400, "400-999", 600));
        assertEquals(new RangeFailure("size"), range(206, 400, "bytes 400-1199/1200", 800));
        assertEquals(new RangeFailure("size"), range(206, 400, "bytes 400-999/1000", 700));
        // A 200 rewrites when its length is 1000 or unknown. A 416 completes only when its total
        // equals the bytes held, and any other code fails as "http_" plus the code.
        assertEquals(RangeStatus.REWRITE, range(200, 400, null, 1000));
        assertEquals(RangeStatus.REWRITE, range(200, 0, null, -1));
        assertEquals(new RangeFailure("size"), range(200, 0, null, 999));
        assertEquals(RangeStatus.COMPLETE, range(416, 400, "bytes */400", 0));
        assertEquals(new RangeFailure("http_416"), range(416, 400, "bytes */1000", 0));
        assertEquals(new RangeFailure("http_416"), range(416, 400, null, 0));
        assertEquals(new RangeFailure("http_302"), range(302, 0, null, 0));
        assertEquals(new RangeFailure("http_503"), range(503, 400, null, -1));
    }

    private static String check(long length, String sha, String pkg, long version, long self, Set<String> installed) {
        ArchiveInfo archive = new ArchiveInfo(pkg, 5, Set.of("old", "new"));
        return UpdateHelper.checkUpdate(1000, length, "AB12", sha, "com.dalleto.app", version, archive, self, installed);
    }

    @Test
    public void checksRunInOrder() {
        Set<String> old = Set.of("old");
        assertEquals("ok", check(1000, "ab12", "com.dalleto.app", 5, 4, old));
        // Every field is wrong here, yet size wins, so it is checked first. "ab12" passes against
        // "AB12", so the digest check ignores case.
        assertEquals("size", check(999, "ffff", null, 6, 9, Set.of()));
        assertEquals("sha256", check(1000, "ffff", null, 6, 9, Set.of()));
        assertEquals("package", check(1000, "ab12", null, 6, 9, Set.of()));
        assertEquals("package", check(1000, "ab12", "com.other", 6, 9, Set.of()));
        // Expecting 6 against the archive's 5 fails as "version". An installed 5 makes the same 5
        // a downgrade, so only a strictly newer archive passes.
        assertEquals("version", check(1000, "ab12", "com.dalleto.app", 6, 9, Set.of()));
        assertEquals("downgrade", check(1000, "ab12", "com.dalleto.app", 5, 5, Set.of()));
        // Installed signers must be present and all among the archive's: none fails, and so does
        // "other" next to "old".
        assertEquals("signature", check(1000, "ab12", "com.dalleto.app", 5, 4, Set.of()));
        assertEquals("signature", check(1000, "ab12", "com.dalleto.app", 5, 4, Set.of("old", "other")));
    }
}
