package com.google.android.gms.ads;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.ucweb.union.stub.SdkStubs;

/**
 * Stand-in for the Google Mobile Ads (AdMob) SDK's InterstitialAd: a load succeeds (no fill for
 * an id in SdkStubs.failing); show() opens a plain full-screen dialog, and dismissing it closes
 * the ad.
 */
public final class InterstitialAd {
    private final Context context;
    private String adUnitId;
    private AdListener listener;

    public InterstitialAd(final Context context) {
        this.context = context;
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
            } else {
                listener.onAdLoaded();
            }
        });
    }

    /**
     * Opens the dialog whether or not an ad has loaded; the real show() does nothing until one
     * has.
     */
    public void show() {
        final Dialog dialog = new Dialog(context, android.R.style.Theme_NoTitleBar_Fullscreen);
        final TextView text = new TextView(context);
        text.setText("ad " + adUnitId);
        dialog.setContentView(text);
        dialog.setOnDismissListener(d -> listener.onAdClosed());
        dialog.show();
        listener.onAdOpened();
    }
}
