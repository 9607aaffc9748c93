package com.ucweb.union.ads;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.ucweb.union.ads.common.admaster.AdmasterUploader;
import com.ucweb.union.ads.common.admaster.model.AdmasterStateResponse;
import com.ucweb.union.ads.mediation.admaster.AdMasterMediation;
import com.ucweb.union.ads.mediation.admaster.model.AdMasterModelCache;
import com.ucweb.union.ads.mediation.adapter.AdMobAdapter;
import com.ucweb.union.ads.mediation.adapter.FacebookAdapter;
import com.ucweb.union.ads.mediation.adapter.UnionAdapter;
import com.ucweb.union.ads.mediation.advertiser.Advertiser;
import com.ucweb.union.ads.mediation.advertiser.AdvertiserListener;
import com.ucweb.union.ads.mediation.advertiser.BannerListener;
import com.ucweb.union.ads.mediation.loader.BannerLoader;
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
 * BannerAdView
 *
 */
public class BannerAdView extends RelativeLayout implements UnionAd {
	private AdListener listener;
	private final Context context;
	private BannerLoader currentLoader;
	private Advertiser currentAdvertiser;
	private ViewGroup currentAdView = null;
	private FrameLayout adContainer;
	/**
	 * Fallback chain: each failure other than a network error starts the next queued loader. The
	 * listener hears of an error only when the queue is empty or the code is 1000.
	 */
	private AdvertiserListener advertiserListener = new BannerListener() {
		@Override
		public final void onAdLoaded(Advertiser advertiser) {
			String advertiserId = "";
			if (advertiser != null) {
				advertiserId = advertiser.getId();
			}
			String placementId = ObjectSparseArray.getOrDefault(adRequestOption, 101, "");
			MediationStatistics.reportError("banner_success", placementId, advertiserId, 0);
			Logger.log("Banner", "[%s][%s]AdLoaded", advertiserId, placementId);
			// Unlike the failure path, advertiser must be non-null here, since getContainer is called
			// unchecked.
			currentAdvertiser = advertiser;
			currentAdView = advertiser.getContainer();
			// With the one-argument constructor, getContext() is the application context, so this
			// check only takes effect with the attribute constructors.
			boolean isFinishing =  getContext() instanceof Activity &&  ((Activity) getContext()).isFinishing();
			if (!isFinishing) {
				// Android rejects adding a view that already has a parent, so the view is detached
				// first.
				if (currentAdView.getParent() != null) {
					((ViewGroup) currentAdView.getParent()).removeView(currentAdView);
				}
				adContainer.removeAllViews();
				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT);
				adContainer.addView(currentAdView,layoutParams);
			}

			if (listener != null) {
				listener.onAdLoaded(BannerAdView.this);
			}

			// The remaining fallbacks are dropped, so a later failure of this ad goes straight to
			// the listener.
			stopLoading();
		}

		@Override
		public final void onAdOpened(Advertiser advertiser) {
			if (listener != null) {
				listener.onAdOpened(BannerAdView.this);
			}

		}

		@Override
		public final void onAdClicked(Advertiser advertiser) {
			if (listener != null) {
				listener.onAdClicked(BannerAdView.this);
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
			MediationStatistics.reportError("banner_fail", placementId, advertiserId, error.getErrorCode());
			Logger.log("Banner", "[%s][%s]AdError<%d><%s>", advertiserId, placementId, error.getErrorCode(), error.getErrorMessage());
			// Code 1000 (network error) skips fallback. Other codes try the next loader and return
			// silently if one starts.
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
				listener.onAdError(BannerAdView.this, error);
			}
		}

		@Override
		public final void onAdClosed(Advertiser advertiser) {
			if (listener != null) {
				listener.onAdClosed(BannerAdView.this);
			}

		}
	};

	private Queue<BannerLoader> loaderQueue = new LinkedList<>();
	private ObjectSparseArray adRequestOption;

	public BannerAdView(Context context) {
		// super gets the application context, while this.context keeps the caller's context for
		// the loaders and the container.
		super(context.getApplicationContext());
		this.context = context;
		adContainer = new FrameLayout(this.context);
		adContainer.setFocusable(false);
		AdSize size = AdSize.createAdSize(AdSize.BANNER, this.context);
		int widthPx = size.getWidthInPixels(this.context.getApplicationContext());
		int heightPx = size.getHeightInPixels(this.context.getApplicationContext());
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				widthPx,
				heightPx);
		this.addView(adContainer,layoutParams);

	}

	public BannerAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		adContainer = new FrameLayout(context);
		this.addView(adContainer);
	}

	public BannerAdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		adContainer = new FrameLayout(context);
		this.addView(adContainer);
	}

	@Override
	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	@Override
	public synchronized void loadAd(AdRequest request) {
		adRequestOption = request.getOption();
		// The offline failure is posted via UiScheduler rather than called inline. Because its
		// code is 1000, it goes straight to the listener.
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
			// This is unregistered only in onEventMainThread, once a matching result arrives.
			uploader.eventBus.register(this);

			uploader.enqueue(new AdMasterMediation(placementId));
		}
	}

	/**
	 * This only drops pending loaders; a loader already loading keeps running.
	 */
	public void stopLoading() {
		loaderQueue.clear();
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

	/**
	 * This reloads the last started loader; the queue is not consulted.
	 */
	public void resume() {
		if (this.currentLoader != null) {
			currentLoader.load();
		}
	}

	public void onEventMainThread(AdmasterUploader.Result event) {
		String placementId = ObjectSparseArray.getOrDefault(adRequestOption, 101, "");

		// Results whose adId differs from the value under key 101 are ignored, and this view stays
		// registered.
		if (!placementId.equals(event.adId)) {
			return;
		}

		AdmasterUploader uploader = Singletons.get(AdmasterUploader.class);
		uploader.eventBus.unregister(this);

		// Only code 1000 builds loaders. Any other code ends the request with a server error.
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
		// Clearing first keeps a repeated result from appending duplicate loaders.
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
			// Cache order is fallback order; only succeeded models become loaders.
			if (adModel.isSucceeded()) {
				BannerLoader loader = new BannerLoader(this.context, this);
				try {
					loader.adModel = adModel;
					// With a blank advertiser value, the loader is still queued with no advertiser
					// set.
					String advertiserType;
					// pick the adapter for the advertiser, provided its SDK classes are present
					if (loader.adModel != null && !Strings.isBlank(advertiserType = loader.adModel.getString("advertiser"))) {
						// Class.forName checks that the advertiser's SDK classes are present
						// before its adapter is created.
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
							// This is caught below, so only this model is skipped and the loop
							// continues.
							throw new AdException(advertiserType + " dependencies \"" + e.getLocalizedMessage()
									+ "\" class doesn't found.");
						}
					}
					loader.listener = (BannerListener) this.advertiserListener;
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
