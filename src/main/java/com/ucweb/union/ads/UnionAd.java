package com.ucweb.union.ads;

/**
 * Common contract of the ad types: set a listener, then load.
 */
public interface UnionAd {

    /**
     * Must be called before loadAd, since results are only delivered through this listener.
     */
    void setAdListener(final AdListener adListener);

    /**
     * Loads a new ad with the specified AD options; call this method after all
     * necessary resources, such as the {@link AdListener}, have been set.
     * <p>Note: The {@link #loadAd(AdRequest)} shouldn't block;
     * implementation should be asynchronous.
     */
    void loadAd(final AdRequest options);

}
