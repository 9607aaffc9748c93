package com.ucweb.union.ads;

/**
 * AdListener
 *
 */
public interface AdListener {
	/**
	 * ad is the BannerAdView or InterstitialAd instance that owns this listener.
	 */
	void onAdLoaded(UnionAd ad);

	void onAdClosed(UnionAd ad);

	void onAdOpened(UnionAd ad);

	void onAdClicked(UnionAd ad);

	void onAdError(UnionAd ad, AdError error);
}
