package com.google.android.gms.ads;

/** Stand-in for the Google Mobile Ads (AdMob) SDK's AdRequest. */
public final class AdRequest {
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    /** Stand-in for AdRequest.Builder. */
    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
