// Stand-in for Google Mobile Ads' banner view: contacts nothing; a load shows a plain solid placeholder.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View {
    private AdSize mAdSize;
    private String mAdUnitId;
    private AdListener mAdListener;
    private boolean mDestroyed = false;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        mAdSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    // The listener is read when the result arrives, since the code sets it after loadAd.
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mDestroyed)
                    return;
                setForeground(new ColorDrawable(0xFF607D8B));
                if (mAdListener != null)
                    mAdListener.onAdLoaded();
            }
        });
    }

    public void destroy() {
        mDestroyed = true;
        mAdListener = null;
    }
}
