package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ucweb.union.stub.SdkStubs;

/**
 * Stand-in for the Google Mobile Ads (AdMob) SDK's banner AdView: a load shows a plain text ad
 * for its ad unit id, or fails with no fill for an id in SdkStubs.failing.
 */
public final class AdView extends FrameLayout {
    private String adUnitId;
    private AdListener listener;

    public AdView(final Context context) {
        super(context);
    }

    /**
     * Ignores the size, where the real AdView keeps it and throws IllegalStateException if it is
     * set a second time.
     */
    public void setAdSize(final AdSize adSize) {
    }

    public void setAdUnitId(final String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(final AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(final AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (SdkStubs.failing.contains(adUnitId)) {
                listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                return;
            }
            final TextView text = new TextView(getContext());
            text.setText("ad " + adUnitId);
            addView(text);
            listener.onAdLoaded();
        });
    }
}
