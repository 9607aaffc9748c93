/*
 * Loads native ads in batches and hands out one ad per loadAd call. loadAd reuses a cached batch
 * until it expires; otherwise it waits for the AdmasterUploader result on a fixed id and then
 * starts a LoadAdTask, whose AdListCallback stores the batch and delivers the first ad. Callbacks
 * go through a CompositeAdListener and then internalListener, which reports statistics before
 * forwarding to the caller's listener. openAd and clickAd report show and click and load the ad's
 * tracking snippets into a WebView that is never attached to a view.
 */
package com.ucweb.union.ads.union;

import android.content.Context;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.ucweb.union.ads.AdError;
import com.ucweb.union.ads.AdListener;
import com.ucweb.union.ads.AdRequest;
import com.ucweb.union.ads.UnionAd;
import com.ucweb.union.ads.common.admaster.AdmasterUploader;
import com.ucweb.union.ads.union.admaster.AdMasterProvider;
import com.ucweb.union.ads.union.internal.MainThreadAdListener;
import com.ucweb.union.ads.union.internal.NativeAdData;
import com.ucweb.union.ads.union.service.ad.CompositeAdListener;
import com.ucweb.union.ads.union.util.BrowserLauncher;
import com.ucweb.union.base.collection.ObjectSparseArray;
import com.ucweb.union.base.pattern.Singletons;
import com.ucweb.union.base.thread.WorkerPool;
import com.ucweb.union.base.util.Strings;
import com.ucweb.union.net.util.WebUserAgent;

import java.util.ArrayList;
import java.util.List;

public class NativeAdLoader implements UnionAd {

	/**
	 * Time in epoch milliseconds after which the cached batch is dropped; it starts at 0, so the
	 * first loadAd always resets and fetches.
	 */
	long expireTime;
	/**
	 * Number of ads LoadAdTask asks for in one batch.
	 */
	int requestCount = 3;
	/**
	 * Position in adList of the next ad to deliver.
	 */
	int loadedIndex = 0;
	List<NativeAdData> adList = new ArrayList<NativeAdData>();
	/**
	 * The ad delivered last; openAd, clickAd and PushDaemon read it.
	 */
	public NativeAdData adData;
	

	private final Context context;
	/**
	 * Entry point of the callback chain, rebuilt on every loadAd.
	 */
	AdListener userListener;
	
	ObjectSparseArray requestOption;

    public NativeAdLoader(Context context) {
		this.context = context;
	}
	
	
	/**
	 * Clearing the batch after its last ad is what makes the next loadAd fetch again.
	 */
	private void resetIndex() {
		loadedIndex = 0;
		adList.clear();
	}

	private AdListener listener;
	/**
	 * Last stage of the chain: it reports statistics keyed by publisher id, or an empty string
	 * when the id is missing, then forwards to the caller's listener if one is set.
	 */
	private final AdListener internalListener = new AdListener() {

		@Override
		public void onAdLoaded(UnionAd sender) {
			if (statisticsListener != null) {
				statisticsListener.onReceive(requestOption.get(
						101, ""));
			}
			if (listener != null) {
				listener.onAdLoaded(sender);
			}
		}

		@Override
		public void onAdClosed(UnionAd sender) {
			if (listener != null) {
				listener.onAdClosed(sender);
			}
		}

		@Override
		public void onAdOpened(UnionAd sender) {
			if (statisticsListener != null) {
				statisticsListener.onShow(requestOption.get(
						101, ""));
			}
			if (listener != null) {
				listener.onAdOpened(sender);
			}
		}

		@Override
		public void onAdClicked(UnionAd sender) {
			if (statisticsListener != null) {
				statisticsListener.onClick(requestOption.get(
						101, ""));
			}
			if (listener != null) {
				listener.onAdClicked(sender);
			}
		}

		@Override
		public void onAdError(UnionAd sender, AdError error) {
			if (listener != null) {
				listener.onAdError(sender, error);
			}
		}

	};

	public void setAdListener(AdListener adListener) {
		this.listener = new MainThreadAdListener(adListener);
	}

	@Override
	public void loadAd(AdRequest request) {
		this.requestOption = request.getOption();
		// option 101 holds the publisher id
		String publisherId = requestOption.get(101, null);
		if (statisticsListener != null) {
			statisticsListener.onRequest(publisherId);
		}
		// option 400 (requestExtraResource) also loads the banner image, on by default
		boolean extraResource = requestOption.get(
				400, Boolean.TRUE).booleanValue();
		userListener = new CompositeAdListener(this, internalListener, extraResource);
		// Example: after a batch of 3 loads, three calls deliver indexes 0, 1 and 2; the third
		// empties the batch, so a fourth call fetches, as does any call after expiry.
		if (this.expireTime < System.currentTimeMillis()) {
			resetIndex();
		}
		if (adList.size() > 0) {
			deliverNextAd(adList);
			return;
		}
		AdmasterUploader uploader = Singletons.get(AdmasterUploader.class);
		// Registering before enqueue ensures the result event has a receiver when it arrives.
		uploader.eventBus.register(this);
		uploader.enqueue(new AdMasterProvider());
	}

	protected final void deliverNextAd(List<NativeAdData> list) {
		// An empty batch reports noFill instead of indexing into it.
		if (list == null || list.size() == 0) {
			userListener.onAdError(this, AdError.noFill);
			return;
		}
		adData = list.get(loadedIndex);
		loadedIndex++;
		if (loadedIndex >= list.size()) {
			resetIndex();
		}
		userListener.onAdLoaded(this);
	}

	public void onEventMainThread(AdmasterUploader.Result result) {
		if (!"union^dummy".equals(result.adId)) {
			return;
		}
		Singletons.get(AdmasterUploader.class).eventBus.unregister(this);
		// Code 1000 starts a batch fetch on a worker thread; 1001 reports error 1002, no
		// configuration; any other code gives the listener no callback.
		switch (result.code) {
		case 1000:
			WorkerPool.getExecutor().execute(new LoadAdTask(this));
			return;
		case 1001:
			userListener.onAdError(this, new AdError(1002, "no configuration"));
			break;
		default:
			break;
		}
	}

	/**
	 * Every callback receives the publisher id from the request options as its adId argument.
	 */
	public interface AdStatisticsListener {
		void onRequest(String adId);

		void onSend(String adId);

		void onReceive(String adId);

		void onShow(String adId);

		void onClick(String adId);
	}

	public AdStatisticsListener statisticsListener;

	/**
	 * Reports the show first, then joins all beacon snippets into one HTML body and renders it; an
	 * ad with no beacons renders nothing.
	 */
	public final void openAd() {
		userListener.onAdOpened(this);
		StringBuilder sb = new StringBuilder();
		List<String> beacons = adData.beacons;
		if (beacons != null && beacons.size() > 0) {
			for (String beacon : beacons) {
				sb.append(beacon);
			}
			renderHtml(context, sb.toString());
		}
	}

	/**
	 * Opens the click URL first, then renders the joined click-tracking snippets, then fires
	 * onAdClicked, which reports the click statistic.
	 */
	public final void clickAd() {
		BrowserLauncher.openInBrowser(adData.clickUrl);
		StringBuilder sb = new StringBuilder();
		List<String> clickTracks = adData.clickTracks;
		if (clickTracks != null && clickTracks.size() > 0) {
			for (String beacon : clickTracks) {
				sb.append(beacon);
			}
			renderHtml(context, sb.toString());
		}
		userListener.onAdClicked(this);
	}

	/**
	 * Wraps the snippets in a minimal HTML page and loads it into a new WebView with JavaScript on
	 * and the device user agent; blank input creates no WebView, and any Throwable is caught and
	 * printed so tracking failures never reach the caller.
	 */
	private static void renderHtml(Context context, String params) {
		try {
			StringBuilder html = new StringBuilder();
			html.append("<!DOCTYPE html>");
			html.append("<html lang=\"en\" ><head><title>Union native view</title></head><body>");
			if (!Strings.isBlank(params)) {
				final WebView webView = new WebView(context);
				webView.clearCache(true);
				html.append(params);
				html.append("</body></html>");
				WebSettings webSettings = webView.getSettings();
				webSettings.setJavaScriptEnabled(true);
				webSettings.setUserAgentString(WebUserAgent
						.getDeviceUserAgent());
				webView.setWebChromeClient(new WebChromeClient() {
					@Override
					public boolean onConsoleMessage(ConsoleMessage cm) {
						StringBuilder sb = new StringBuilder();
						sb.append(cm.message()).append(" -- From line ");
						sb.append(cm.lineNumber()).append(" of ");
						sb.append(cm.sourceId());
						return true;
					}
				});
				if (html.length() > 0) {
					webView.loadData(html.toString(), "text/html", "UTF-8");
				}
			}

		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
