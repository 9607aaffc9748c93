package com.facebook.ads;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.ucweb.union.stub.SdkStubs;

/**
 * Stand-in for the Facebook Audience Network SDK's InterstitialAd: a load succeeds (no fill for
 * an id in SdkStubs.failing); show() opens a plain full-screen dialog, and dismissing it closes
 * the ad.
 */
public class InterstitialAd implements Ad {
    private final Context context;
    private final String placementId;
    private InterstitialAdListener listener;

    public InterstitialAd(final Context context, final String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    public void setAdListener(final InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (SdkStubs.failing.contains(placementId)) {
                listener.onError(this, AdError.NO_FILL);
            } else {
                listener.onAdLoaded(this);
            }
        });
    }

    /**
     * Opens the dialog and returns true even when no ad has loaded; the real show() returns false
     * when there is no loaded ad.
     */
    public boolean show() {
        final Dialog dialog = new Dialog(context, android.R.style.Theme_NoTitleBar_Fullscreen);
        final TextView text = new TextView(context);
        text.setText("ad " + placementId);
        dialog.setContentView(text);
        dialog.setOnDismissListener(d -> listener.onInterstitialDismissed(this));
        dialog.show();
        listener.onInterstitialDisplayed(this);
        return true;
    }
}
