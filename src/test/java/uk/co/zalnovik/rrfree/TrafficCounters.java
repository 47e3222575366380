package uk.co.zalnovik.rrfree;

import android.net.TrafficStats;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowTrafficStats;

// The device's per-app network counters, which Robolectric leaves unsupported: they stay so until a test counts bytes
@Implements(TrafficStats.class)
public class TrafficCounters extends ShadowTrafficStats {

    static long sBytes = TrafficStats.UNSUPPORTED;

    @Implementation
    protected static long getUidRxBytes(int uid) {
        return sBytes;
    }

    @Implementation
    protected static long getUidTxBytes(int uid) {
        return Math.min(sBytes, 0);
    }

    @Resetter
    public static void reset() {
        sBytes = TrafficStats.UNSUPPORTED;
    }
}
