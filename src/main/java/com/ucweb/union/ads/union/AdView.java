/*
 * Banner ad view: a FrameLayout holding one centered ImageView. loadAd stores the request options
 * and waits for the AdmasterUploader to report on its fixed id. On success, AdViewTask fetches a
 * single banner on a worker thread and AdViewCallback puts its image in the view. A click on the
 * image reports onAdClicked and opens the click URL in a browser.
 */
package com.ucweb.union.ads.union;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ucweb.union.ads.AdError;
import com.ucweb.union.ads.AdListener;
import com.ucweb.union.ads.AdRequest;
import com.ucweb.union.ads.AdSize;
import com.ucweb.union.ads.UnionAd;
import com.ucweb.union.ads.common.admaster.AdmasterUploader;
import com.ucweb.union.ads.union.admaster.AdMasterProvider;
import com.ucweb.union.ads.union.internal.AdData;
import com.ucweb.union.ads.union.internal.MainThreadAdListener;
import com.ucweb.union.ads.union.service.ad.AdSlotRequest;
import com.ucweb.union.ads.union.service.ad.BannerQueryBuilder;
import com.ucweb.union.ads.union.util.BrowserLauncher;
import com.ucweb.union.base.collection.ObjectSparseArray;
import com.ucweb.union.base.pattern.Singletons;
import com.ucweb.union.base.thread.WorkerPool;

public class AdView extends FrameLayout implements UnionAd {
	public ImageView imageView;
	AdData adData;
	/**
	 * Clicks that come before an ad has loaded do nothing.
	 */
	public View.OnClickListener clickListener = new View.OnClickListener() {

		public void onClick(View v) {
			if (adData != null) {
				adListener.onAdClicked(AdView.this);
				BrowserLauncher.openInBrowser(AdView.this.adData.clickUrl);
			}
		}
	};

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
     }

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	public AdSize adSize = AdSize.DEFAULT;
	protected AdListener adListener;
	protected ObjectSparseArray requestOption;

	public AdView(Context context, AdSize adSize) {
		super(context);
		this.adSize = adSize;
		initImageView();
	}

	public void initImageView() {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		imageView = new ImageView(getContext());
		imageView.setOnClickListener(clickListener);
		addView(imageView, params);
	}

	@Override
	public void setAdListener(AdListener adListener) {
		// Every callback to the caller goes through the MainThreadAdListener wrapper.
		this.adListener = new MainThreadAdListener(adListener);
	}

	@Override
	public void loadAd(AdRequest request) {
		this.requestOption = request.getOption();
		// option 101 holds the publisher id
		String publisherId = requestOption.get(101, null);
		new StringBuilder().append("start load ad...(").append(publisherId).append(")");
		AdmasterUploader uploader = Singletons.get(AdmasterUploader.class);
		// Registering before enqueue ensures the result event has a receiver when it arrives.
		uploader.eventBus.register(this);
		uploader.enqueue(new AdMasterProvider());
	}

	public void onEventMainThread(AdmasterUploader.Result result) {
		// Results for other ids are ignored; the view unregisters only after its own result
		// arrives, so one load handles exactly one result.
		if (!"union^dummy".equals(result.adId)) {
			return;
		}
		Singletons.get(AdmasterUploader.class).eventBus.unregister(this);
		switch (result.code) {
		// Code 1000 starts the fetch; 1001 reports error 1002, no configuration; any other code
		// gives the listener no callback.
		case 1000:
            WorkerPool.getExecutor().execute(new AdViewTask(this));
            return;
		case 1001:
			adListener.onAdError(this, new AdError(1002, "no configuration"));
			break;
		default:
			break;
		}
	}

	/**
	 * AdViewTask calls this to build the banner query from the stored request options.
	 */
	public AdSlotRequest.QueryParamsBuilder newAdService(ObjectSparseArray option) {
		return new BannerQueryBuilder(option);
	}
}
