package com.google.android.gms.ads.formats;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;

import com.google.android.gms.ads.AdListener;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Google Mobile Ads (AdMob) SDK's NativeAppInstallAd: plain assets named after
 * the ad unit id.
 */
public class NativeAppInstallAd extends NativeAd {
    private final String adUnitId;
    final AdListener adListener;

    public NativeAppInstallAd(final String adUnitId, final AdListener adListener) {
        this.adUnitId = adUnitId;
        this.adListener = adListener;
    }

    public CharSequence getHeadline() {
        return "title " + adUnitId;
    }

    public CharSequence getBody() {
        return "body " + adUnitId;
    }

    public CharSequence getCallToAction() {
        return "Install";
    }

    /**
     * Always 4.5 here; the real ad returns null when it has no rating.
     */
    public Double getStarRating() {
        return 4.5;
    }

    public Image getIcon() {
        return image("icon");
    }

    public List<Image> getImages() {
        return Collections.singletonList(image("cover"));
    }

    private Image image(final String name) {
        return new Image(new ColorDrawable(Color.GRAY),
                Uri.parse("https://admob.example/" + adUnitId + "/" + name + ".png"));
    }

    /** Stand-in for NativeAppInstallAd.OnAppInstallAdLoadedListener. */
    public interface OnAppInstallAdLoadedListener {
        void onAppInstallAdLoaded(NativeAppInstallAd ad);
    }
}
