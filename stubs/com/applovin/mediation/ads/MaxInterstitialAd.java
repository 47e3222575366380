// Stand-in for AppLovin MAX's interstitial: contacts nothing; a load makes a placeholder ready, and a show reports displayed, then hidden.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;

public class MaxInterstitialAd {
    private final String mAdUnitId;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private MaxAdListener mListener;
    private MaxAd mAd = null;
    private boolean mDestroyed = false;

    public MaxInterstitialAd(String adUnitId, Activity activity) {
        mAdUnitId = adUnitId;
    }

    public void setListener(MaxAdListener listener) {
        mListener = listener;
    }

    public void loadAd() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mDestroyed)
                    return;
                mAd = new MaxAd(mAdUnitId);
                if (mListener != null)
                    mListener.onAdLoaded(mAd);
            }
        });
    }

    public boolean isReady() {
        return mAd != null;
    }

    /**
     * The real ad opens full screen and reports hidden when the user closes it; this stub posts
     * displayed then hidden with nothing shown.
     */
    public void showAd() {
        final MaxAd ad = mAd;
        if (ad == null)
            return;
        mAd = null;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null)
                    mListener.onAdDisplayed(ad);
            }
        });
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null)
                    mListener.onAdHidden(ad);
            }
        });
    }

    public void destroy() {
        mDestroyed = true;
        mAd = null;
        mListener = null;
    }
}
