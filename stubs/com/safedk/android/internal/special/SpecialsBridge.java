// Stand-in for SafeDK's SpecialsBridge: shows the Admob interstitial it is handed.
package com.safedk.android.internal.special;

import android.app.Activity;

import com.google.android.gms.ads.interstitial.InterstitialAd;

public class SpecialsBridge {
    public static void interstitialAdShow(InterstitialAd ad, Activity activity) {
        if (ad != null)
            ad.show(activity);
    }
}
