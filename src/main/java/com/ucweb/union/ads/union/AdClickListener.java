/*
 * Click listener for a view that forwards every click to its NativeAdLoader's clickAd, which opens
 * the ad and sends click tracking.
 */
package com.ucweb.union.ads.union;

import android.view.View;

public final class AdClickListener implements View.OnClickListener {
    final NativeAdLoader owner;

    public AdClickListener(NativeAdLoader owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        owner.clickAd();
    }
}
