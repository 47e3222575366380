// Stand-in for AppLovin MAX's MaxAd: the placeholder ad that the stand-in ad views report; it has no content.
package com.applovin.mediation;

public class MaxAd {
    private static int sLoads = 0;
    private final String mCreativeId;

    public MaxAd(String adUnitId) {
        synchronized (MaxAd.class) {
            mCreativeId = adUnitId + "-" + (++sLoads);
        }
    }

    public String getAdReviewCreativeId() {
        return mCreativeId;
    }

    public String getCreativeId() {
        return mCreativeId;
    }

    public String getNetworkName() {
        return "placeholder";
    }
}
