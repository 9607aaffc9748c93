package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;
import android.net.Uri;

/** Stand-in for the Google Mobile Ads (AdMob) SDK's native ad base class. */
public abstract class NativeAd {

    /** Stand-in for NativeAd.Image. */
    public static class Image {
        private final Drawable drawable;
        private final Uri uri;

        Image(final Drawable drawable, final Uri uri) {
            this.drawable = drawable;
            this.uri = uri;
        }

        public Drawable getDrawable() {
            return drawable;
        }

        public Uri getUri() {
            return uri;
        }

        /**
         * Always 1 here; the real Image reports its own scale.
         */
        public double getScale() {
            return 1;
        }
    }
}
