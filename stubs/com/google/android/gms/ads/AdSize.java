// Stand-in for Google Mobile Ads' AdSize: the two banner sizes the code picks from (320x50 and 728x90), told apart by identity.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize();
    public static final AdSize LEADERBOARD = new AdSize();

    private AdSize() {
    }
}
