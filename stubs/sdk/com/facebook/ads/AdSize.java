package com.facebook.ads;

/** Stand-in for the Facebook Audience Network SDK's AdSize. */
public enum AdSize {
    BANNER_HEIGHT_50
}
