/*
 * Checks that text sealed by VpnUtilKt.encryptSecret carries the "sealed1:" prefix and opens back
 * unchanged, and that open throws for a bit-flipped payload, an unprefixed string and undecodable
 * Base64.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Base64;

import com.dalleto.app.vpn.VpnUtilKt;

import org.junit.Test;
import org.junit.runner.RunWith;

import host.HostRunner;

@RunWith(HostRunner.class)
public class SealKeyProviderTest {
    @Test
    public void opensWhatTheAppSeals() {
        final String sealed = VpnUtilKt.encryptSecret("{\"startOnBoot\":true}");
        assertTrue(sealed.startsWith("sealed1:"));
        assertEquals("{\"startOnBoot\":true}", SealKeyProvider.INSTANCE.open(sealed));
    }

    @Test
    public void refusesATamperedOrUnsealedValue() {
        // substring(8) drops the eight characters of "sealed1:" so only the Base64 body is
        // decoded.
        final byte[] raw = Base64.decode(VpnUtilKt.encryptSecret("route").substring(8), Base64.NO_WRAP);
        // Flipping the low bit of the last byte alters the sealed data without changing its
        // length.
        raw[raw.length - 1] ^= 1;
        for (String bad : new String[]{"sealed1:" + Base64.encodeToString(raw, Base64.NO_WRAP), "route", "sealed1:%%"}) {
            try {
                SealKeyProvider.INSTANCE.open(bad);
                // Reached only if open returned; fail throws an AssertionError, which is an Error
                // and not an Exception, so the catch below lets it through.
                fail(bad);
            } catch (Exception expected) {
                // a tampered tag, a missing prefix and bad Base64 all fail
            }
        }
    }
}
