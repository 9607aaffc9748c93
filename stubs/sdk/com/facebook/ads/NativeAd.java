package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.ucweb.union.stub.SdkStubs;

import java.util.List;

/**
 * Stand-in for the Facebook Audience Network SDK's NativeAd: a load gives plain assets named
 * after the placement id (no fill for an id in SdkStubs.failing); a click on a registered view is
 * the ad's click.
 */
public class NativeAd implements Ad {
    private final String placementId;
    private AdListener listener;

    public NativeAd(final Context context, final String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(final AdListener listener) {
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

    public String getAdTitle() {
        return "title " + placementId;
    }

    public String getAdBody() {
        return "body " + placementId;
    }

    public String getAdCallToAction() {
        return "Install";
    }

    public Image getAdIcon() {
        return new Image("https://facebook.example/" + placementId + "/icon.png", 128, 128);
    }

    public Image getAdCoverImage() {
        return new Image("https://facebook.example/" + placementId + "/cover.png", 1200, 628);
    }

    /**
     * Always 4.5 here; the real SDK returns null for an ad without a rating.
     */
    public Rating getAdStarRating() {
        return new Rating(4.5);
    }

    /**
     * The view argument is ignored and only the listed views get click listeners; the real SDK
     * also tracks impressions through the registered view.
     */
    public void registerViewForInteraction(final View view, final List<View> clickableViews) {
        for (final View clickable : clickableViews) {
            clickable.setOnClickListener(v -> listener.onAdClicked(this));
        }
    }

    /** Stand-in for NativeAd.Image. */
    public static class Image {
        private final String url;
        private final int width;
        private final int height;

        Image(final String url, final int width, final int height) {
            this.url = url;
            this.width = width;
            this.height = height;
        }

        public String getUrl() {
            return url;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    /** Stand-in for NativeAd.Rating. */
    public static class Rating {
        private final double value;

        Rating(final double value) {
            this.value = value;
        }

        public double getValue() {
            return value;
        }
    }
}
