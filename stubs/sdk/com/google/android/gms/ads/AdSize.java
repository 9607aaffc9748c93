package com.google.android.gms.ads;

/** Stand-in for the Google Mobile Ads (AdMob) SDK's AdSize. */
public final class AdSize {
    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }
}
