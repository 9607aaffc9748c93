package com.facebook.ads;

/** Stand-in for the Facebook Audience Network SDK's AdError. */
public class AdError {
    /**
     * Only NO_FILL is defined here; the real AdError defines more constants.
     */
    public static final AdError NO_FILL = new AdError(1001, "No Fill");

    private final int errorCode;
    private final String errorMessage;

    public AdError(final int errorCode, final String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
