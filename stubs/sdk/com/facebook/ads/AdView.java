package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ucweb.union.stub.SdkStubs;

/**
 * Stand-in for the Facebook Audience Network SDK's banner AdView: a load shows a plain text ad
 * for its placement id, or fails with no fill for an id in SdkStubs.failing.
 */
public class AdView extends RelativeLayout implements Ad {
    private final String placementId;
    private AdListener listener;

    /**
     * adSize is ignored here, while the real AdView sizes the banner by it.
     */
    public AdView(final Context context, final String placementId, final AdSize adSize) {
        super(context);
        this.placementId = placementId;
    }

    public void setAdListener(final AdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (SdkStubs.failing.contains(placementId)) {
                listener.onError(this, AdError.NO_FILL);
                return;
            }
            final TextView text = new TextView(getContext());
            text.setText("ad " + placementId);
            addView(text);
            listener.onAdLoaded(this);
        });
    }
}
