// Stand-in for Google Mobile Ads' LoadAdError (the stand-in SDK never fails, so nothing makes one).
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(String message) {
        super(message);
    }
}
