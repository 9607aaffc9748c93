package com.google.android.gms.ads.formats;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Stand-in for the Google Mobile Ads (AdMob) SDK's NativeAppInstallAdView: once it holds an ad, a
 * click on it is the ad's click (the user leaves the app).
 */
public class NativeAppInstallAdView extends FrameLayout {

    public NativeAppInstallAdView(final Context context) {
        super(context);
    }

    public void setNativeAd(final NativeAd ad) {
        setOnClickListener(v -> ((NativeAppInstallAd) ad).adListener.onAdLeftApplication());
    }
}
