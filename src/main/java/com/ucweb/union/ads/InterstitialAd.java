package com.ucweb.union.ads;

import android.content.Context;
import android.util.Log;

import com.ucweb.union.ads.common.admaster.AdmasterUploader;
import com.ucweb.union.ads.common.admaster.model.AdmasterStateResponse;
import com.ucweb.union.ads.mediation.admaster.AdMasterMediation;
import com.ucweb.union.ads.mediation.admaster.model.AdMasterModelCache;
import com.ucweb.union.ads.mediation.adapter.AdMobAdapter;
import com.ucweb.union.ads.mediation.adapter.FacebookAdapter;
import com.ucweb.union.ads.mediation.adapter.UnionAdapter;
import com.ucweb.union.ads.mediation.advertiser.Advertiser;
import com.ucweb.union.ads.mediation.advertiser.AdvertiserListener;
import com.ucweb.union.ads.mediation.advertiser.InterstitialListener;
import com.ucweb.union.ads.mediation.loader.InterstitialLoader;
import com.ucweb.union.ads.mediation.statistics.MediationStatistics;
import com.ucweb.union.base.collection.ObjectSparseArray;
import com.ucweb.union.base.component.ContextHolder;
import com.ucweb.union.base.component.UiScheduler;
import com.ucweb.union.base.debug.Assertions;
import com.ucweb.union.base.debug.Logger;
import com.ucweb.union.base.pattern.Singletons;
import com.ucweb.union.base.util.Strings;
import com.ucweb.union.net.android.NetworkUtils;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * InterstitialAd
 *
 */
public class InterstitialAd implements UnionAd {
	private static final String TAG = InterstitialAd.class.getSimpleName();
	private AdListener listener;
	private final Context context;
	private InterstitialLoader currentLoader;
	/**
	 * This is the same fallback chain as in BannerAdView: non-network failures start the next
	 * loader, and the listener hears of an error only when none remain.
	 */
	private AdvertiserListener advertiserListener = new InterstitialListener() {
		@Override
		public final void onAdOpened(Advertiser advertiser) {
			if (listener != null) {
				listener.onAdOpened(InterstitialAd.this);
			}

		}

		@Override
		public final void onAdClicked(Advertiser advertiser) {
			if (listener != null) {
				listener.onAdClicked(InterstitialAd.this);
			}

		}

		@Override
		public final void onAdFailed(Advertiser advertiser, AdError error) {
			// This stays "" for the offline failure, which passes a null advertiser.
			String advertiserId = "";
			if (advertiser != null) {
				advertiserId = advertiser.getId();
			}
			String placementId = ObjectSparseArray.getOrDefault(adRequestOption, 101, "");
			MediationStatistics.reportError("interstitial_fail", placementId, advertiserId, error.getErrorCode());
			Logger.log("Interstitial", "[%s][%s]AdError<%d><%s>", advertiserId, placementId, error.getErrorCode(), error.getErrorMessage());
			// Code 1000 (network error) ends the request without trying further loaders.
			switch (error.getErrorCode()) {
				case 1000:
					break;
				default:
					if (tryLoadNext()) {
						return;
					}
			}

			stopLoading();
			if (listener != null) {
				listener.onAdError(InterstitialAd.this, error);
			}
		}

		@Override
		public final void onAdLoaded(Advertiser advertiser) {
			String advertiserId = "";
			if (advertiser != null) {
				advertiserId = advertiser.getId();
			}
			String placementId = ObjectSparseArray.getOrDefault(adRequestOption, 101, "");
			// Success is reported through reportError with code 0.
			MediationStatistics.reportError("interstitial_success", placementId, advertiserId, 0);
			Logger.log("Interstitial", "[%s][%s]AdLoaded", advertiserId, placementId);
			// Without a listener, the ad shows as soon as it loads. With a listener, the caller
			// must call show().
			if (listener != null) {
				listener.onAdLoaded(InterstitialAd.this);
			} else {
				InterstitialAd.this.show();
			}
			// The remaining fallbacks are dropped, so a later failure goes straight to the
			// listener.
			stopLoading();
		}

		@Override
		public final void onAdClosed(Advertiser advertiser) {
			if (listener != null) {
				listener.onAdClosed(InterstitialAd.this);
			}

		}
	};
	private Queue<InterstitialLoader> loaderQueue = new LinkedList<>();
	private ObjectSparseArray adRequestOption;

	public InterstitialAd(Context context) {
		this.context = context;
	}

	@Override
	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	@Override
	public synchronized void loadAd(AdRequest request) {
		adRequestOption = request.getOption();
		// The offline failure is posted via UiScheduler rather than called inline, and it skips
		// fallback.
		if (!NetworkUtils.isConnected(ContextHolder.context)) {
			UiScheduler.post(new Runnable() {
				@Override
				public final void run() {
					advertiserListener.onAdFailed(null, AdError.networkError);
				}
			});
		} else {
			String placementId = adRequestOption.get(101, null);
			MediationStatistics.reportEvent("ad_request", placementId, "");

			AdmasterUploader uploader =  Singletons.get(AdmasterUploader.class);
			// This is unregistered only in onEventMainThread, once a result for this request
			// arrives.
			uploader.eventBus.register(this);

			uploader.enqueue(new AdMasterMediation(placementId));
		}
	}

	public void stopLoading() {
		loaderQueue.clear();
	}

	public void show() {
		// This does nothing until a loader with an advertiser has been started, and it shows the
		// one started most recently.
		if (this.currentLoader != null && this.currentLoader.advertiser != null) {
			this.currentLoader.advertiser.showInterstitial();
		}

	}

	private boolean tryLoadNext() {
		if (!loaderQueue.isEmpty()) {
			this.currentLoader = loaderQueue.poll();
			this.currentLoader.load();
			return true;
		} else {
			return false;
		}
	}

	public void onEventMainThread(AdmasterUploader.Result event) {
		String placementId = ObjectSparseArray.getOrDefault(adRequestOption, 101, "");

		// Results for other requests are ignored, and registration stays.
		if (!placementId.equals(event.adId)) {
			return;
		}

		AdmasterUploader uploader = Singletons.get(AdmasterUploader.class);
		uploader.eventBus.unregister(this);

		// Any code other than 1000 ends the request with a server error.
		switch (event.code) {
			case 1000:
				handleAdMasterSuccess(placementId);
				break;

			default:
				if (listener != null) {
					listener.onAdError(this, AdError.serverError);
				}
				break;
		}
	}

	public void handleAdMasterSuccess(String adId) {
		// Clearing first keeps a repeated result from duplicating loaders.
		loaderQueue.clear();
		List<AdmasterStateResponse> existingAdsModels = Singletons.get(AdMasterModelCache.class).getAdvertisers(adId);
		if (existingAdsModels == null) {
			if (listener != null) {
				listener.onAdError(this, AdError.remoteClosed);
			}
			return;
		}

		for (Iterator<AdmasterStateResponse> iterator = existingAdsModels.iterator(); iterator.hasNext(); ) {
			AdmasterStateResponse adModel = iterator.next();
			// Cache order is fallback order; failed models are skipped.
			if (adModel.isSucceeded()) {
				InterstitialLoader loader = new InterstitialLoader(this.context, this);

				try {
					loader.adModel = adModel;
					// A blank advertiser value still queues the loader without an advertiser, so
					// show() does nothing for that loader.
					String advertiserType;
					// pick the adapter for the advertiser, provided its SDK classes are present
					if (loader.adModel != null && !Strings.isBlank(advertiserType = loader.adModel.getString("advertiser"))) {
						try {
							switch (advertiserType) {
								case "facebook":
									Class.forName("com.facebook.ads.Ad");
									loader.advertiser = new FacebookAdapter();
									break;
								case "union":
									Class.forName("com.ucweb.union.ads.union.AdView");
									loader.advertiser = new UnionAdapter();
									break;
								case "admob":
									Class.forName("com.google.android.gms.ads.AdView");
									Class.forName("com.google.android.gms.ads.AdView");
									loader.advertiser = new AdMobAdapter();
									break;
								default:
									// Unknown types hit this assertion. If it returns, the loader
									// is queued without an advertiser.
									Assertions.check(false, "");
									break;
							}
						} catch (ClassNotFoundException e) {
							Log.e("Mediation Sdk",
									advertiserType + " dependencies class doesn't found, Mediation Sdk can't request from " + advertiserType
									+ ".");
							// This is caught below, so only this model is skipped.
							throw new AdException(advertiserType + " dependencies \"" + e.getLocalizedMessage()
									+ "\" class doesn't found.");
						}
					}
					loader.listener = (InterstitialListener) this.advertiserListener;
					loader.params = this.adRequestOption;
					this.loaderQueue.offer(loader);
				} catch (AdException e) {
					e.printStackTrace();
				}
			}
		}

		// If no loader was queued, nothing starts and the listener gets remoteClosed.
		if (!this.tryLoadNext() && listener != null) {
			listener.onAdError(this, AdError.remoteClosed);
		}
	}
}
