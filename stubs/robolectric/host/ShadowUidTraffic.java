// Stand-in for the kernel's per-app byte counters (android.net.TrafficStats.getUidRxBytes/getUidTxBytes; Robolectric
// answers -1 for them): the bytes the app's uid has received and sent since boot, which grow as traffic passes
// (add(), the host console's `!traffic`). The other TrafficStats calls stay Robolectric's.
package host;

import android.net.TrafficStats;

import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowTrafficStats;

@Implements(TrafficStats.class)
public class ShadowUidTraffic extends ShadowTrafficStats {
    private static final AtomicLong received = new AtomicLong();
    private static final AtomicLong sent = new AtomicLong();

    @Resetter
    public static void reset() {
        received.set(0L);
        sent.set(0L);
    }

    /** Traffic passes: the app receives rx bytes and sends tx bytes. */
    public static void add(long rx, long tx) {
        received.addAndGet(rx);
        sent.addAndGet(tx);
    }

    @Implementation
    protected static long getUidRxBytes(int uid) {
        return received.get();
    }

    @Implementation
    protected static long getUidTxBytes(int uid) {
        return sent.get();
    }
}
