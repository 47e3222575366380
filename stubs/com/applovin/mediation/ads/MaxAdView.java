// Stand-in for AppLovin MAX's banner view: contacts nothing; a load shows a plain solid placeholder.
package com.applovin.mediation.ads;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;

public class MaxAdView extends View {
    private final String mAdUnitId;
    private MaxAdViewAdListener mListener;
    private boolean mDestroyed = false;

    public MaxAdView(String adUnitId, Context context) {
        super(context);
        mAdUnitId = adUnitId;
    }

    public void setListener(MaxAdViewAdListener listener) {
        mListener = listener;
    }

    public void setExtraParameter(String key, String value) {
    }

    /**
     * The real SDK fetches an ad and may call onAdLoadFailed; this stub always succeeds on the
     * next main-loop turn.
     */
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mDestroyed)
                    return;
                // The foreground, since the caller clears the background.
                setForeground(new ColorDrawable(0xFF607D8B));
                if (mListener != null)
                    mListener.onAdLoaded(new MaxAd(mAdUnitId));
            }
        });
    }

    public void destroy() {
        mDestroyed = true;
        mListener = null;
    }
}
