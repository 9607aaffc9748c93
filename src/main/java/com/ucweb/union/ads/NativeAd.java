/*
 * Loads a native ad through mediation. loadAd checks connectivity, reports an "ad_request" event,
 * registers on the AdmasterUploader event bus and enqueues a mediation request for the placement
 * id stored under option key 101. When a matching Result arrives, onEventMainThread unregisters.
 * On code 1000, handleAdMasterSuccess builds one NativeLoader per cached advertiser config, copies
 * them into pendingLoaders and starts the first. Each loader reports to adapterListener: a failure
 * starts the next pending loader until none remain, and a success records loadedLoader, wraps the
 * asset map in NativeAdAssets and notifies adListener. In mode 1 the caller's views are bound
 * directly; in mode 2 ImpressionReceiver forwards this instance's local impression and click
 * broadcasts.
 */
package com.ucweb.union.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.ucweb.union.ads.common.admaster.AdmasterUploader;
import com.ucweb.union.ads.common.admaster.model.AdmasterStateResponse;
import com.ucweb.union.ads.mediation.admaster.AdMasterMediation;
import com.ucweb.union.ads.mediation.admaster.model.AdMasterModelCache;
import com.ucweb.union.ads.mediation.adapter.AdMobAdapter;
import com.ucweb.union.ads.mediation.adapter.FacebookAdapter;
import com.ucweb.union.ads.mediation.adapter.UnionAdapter;
import com.ucweb.union.ads.mediation.advertiser.Advertiser;
import com.ucweb.union.ads.mediation.advertiser.AdvertiserListener;
import com.ucweb.union.ads.mediation.advertiser.NativeListener;
import com.ucweb.union.ads.mediation.loader.NativeLoader;
import com.ucweb.union.ads.mediation.statistics.MediationStatistics;
import com.ucweb.union.base.collection.ObjectSparseArray;
import com.ucweb.union.base.component.ContextHolder;
import com.ucweb.union.base.component.UiScheduler;
import com.ucweb.union.base.debug.Assertions;
import com.ucweb.union.base.debug.Logger;
import com.ucweb.union.base.pattern.Singletons;
import com.ucweb.union.base.util.Reflection;
import com.ucweb.union.base.util.Strings;
import com.ucweb.union.net.android.NetworkUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

public class NativeAd implements UnionAd {

    private final Context context;
    /**
     * A random UUID per instance. It is appended to the mode 2 broadcast actions and stored under
     * asset key 10, so broadcasts carrying another instance's id don't match this instance's
     * filter.
     */
    private final String requestId;

    /**
     * Assigned by loadAd; key 101 is the publisher placement id. The same array is handed to every
     * loader as params. It stays null until loadAd runs, which is why the listener paths read it
     * through getOrDefault with a "" fallback.
     */
    private ObjectSparseArray requestOptions;

    /**
     * loaders holds every usable loader in advertiser order and is rebuilt only by
     * handleAdMasterSuccess. pendingLoaders is a separate copy that startNextLoader consumes from
     * the front, so polling never shrinks loaders.
     */
    private final Queue<NativeLoader> loaders = new LinkedList<>();
    private Queue<NativeLoader> pendingLoaders = new LinkedList<>();
    /**
     * activeLoader is the loader most recently started. loadedLoader is the one that reported
     * success, and it is the loader that registerViewForInteraction and ImpressionReceiver act on.
     */
    private NativeLoader activeLoader;
    private NativeLoader loadedLoader;

    private AdListener adListener;
    private NativeAdAssets assets;

    public NativeAd(Context context) {
        this.context = context;
        this.requestId = UUID.randomUUID().toString();
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(final AdRequest request) {
        requestOptions = request.getOption();

        // When offline, the failure is posted to the UI thread rather than delivered inline, so
        // adListener hears of it after loadAd returns. It goes through adapterListener.onAdFailed
        // with a null advertiser, so it is handled like any loader failure.
        if (!NetworkUtils.isConnected(ContextHolder.context)) {
            UiScheduler.post(new Runnable() {
                @Override
                public void run() {
                    adapterListener.onAdFailed(null, AdError.networkError);
                }
            });
            return;
        }

        final String publisherPlacementId = requestOptions.get(101, null);
        MediationStatistics.reportEvent("ad_request", publisherPlacementId, "");

        AdmasterUploader admasterUploader = Singletons.get(AdmasterUploader.class);
        // Registration comes before enqueue so the Result for this placement can be received.
        // onEventMainThread drops the registration once a result with this placement id arrives.
        admasterUploader.eventBus.register(this);
        admasterUploader.enqueue(new AdMasterMediation(publisherPlacementId));
    }

    /**
     * Call this method when you want to stop loading the native adverting load request.
     * To note, it doesn't destroy the active mediation adverting request; it only resets the
     * queue of pending mediation loaders to all of the loaders.
     */
    public void stopLoading() {
        Log.i("NativeAd", "Native adverting request is completed.");

        // stopLoading now here is fake: nothing is stopped, the pending queue is refilled.
        if (loaders != null) {
            // Copies loaders instead of aliasing them, so later polls of pendingLoaders leave
            // loaders intact for the next refill.
            pendingLoaders = new LinkedList<>(loaders);
        }
    }

    /**
     * Polls and starts the next pending loader and returns true, or returns false when the queue
     * is null or empty. For example, with loaders [A, B]: the first call starts A; when A fails,
     * onAdFailed calls this again and starts B; when B fails it returns false and adListener
     * receives B's error.
     */
    private boolean startNextLoader() {
        if (pendingLoaders == null)
            return false;

        // 1. for mediation
        if (pendingLoaders.size() > 0) {
            // activate the next.
            activeLoader = pendingLoaders.poll();
            new StringBuilder()
                    .append(activeLoader.adModel.getString("advertiser"))
                    .append(" loads native ad data asap.");
            activeLoader.load();
            return true;
        }

        // in the end.
        if (activeLoader == null) {
            // Logs only while activeLoader is null, meaning nothing has been started since the
            // last exhausted run cleared it.
            Log.i("NativeAd", "Sorry, You publisher hasn't configuration for this you request mediation native advertiser provider.");
        }
        return false;
    }

    /**
     * A {@link NativeAdAssets} is a collection of native ad UI
     * components.
     */
    public NativeAdAssets getNativeAdAssets() {
        return assets;
    }

    public String getAdvertiserProvider() {
        // Reads the "advertiser" config string of the last started loader; after a success, that
        // is the loader that loaded.
        return activeLoader.adModel.getString("advertiser");
    }

    public void registerViewForInteraction(final ViewGroup containerView,
                                           final View... views) {
        // Ignore here.
        if (loadedLoader == null)
            return;

        // Only mode 1 binds the caller's views straight to the advertiser. Mode 2 ads are driven
        // by broadcasts handled in ImpressionReceiver, so this method does nothing for them.
        switch (loadedLoader.adModel.getInt("mode")) {
            case 1:
                final NativeLoader loader = loadedLoader;
                if (loader.advertiser != null) {
                    loader.advertiser.bindViews(containerView, views);
                }
                break;
        }
    }

    //===========================================================
    // Cross
    //===========================================================

    private final AdvertiserListener adapterListener = new NativeListener() {
        @Override
        public final void onAdNativeLoaded(final Advertiser advertiser,
                                           final NativeLoader loader,
                                           final ObjectSparseArray assetMap) {
            // Falls back to "" when either the loader or its advertiser is null.
            final String advName = null != loader ? (null != loader.advertiser ? loader.advertiser.getId()
                                                                               : "")
                                                  : "";
            // Report the success to our statistical server.
            final String publisherPlacementId = ObjectSparseArray.getOrDefault(requestOptions, 101, "");
            MediationStatistics.reportError("native_success", publisherPlacementId, advName, 0);

            Logger.log("Native", "[%s][%s]AdLoaded", advName, publisherPlacementId);

            // Resets pendingLoaders to every loader before loadedLoader is recorded, so any later
            // startNextLoader call would begin again from the first loader.
            stopLoading();
            loadedLoader = loader;

            // To identify what to do in the next.
            AdmasterStateResponse adModel = loader.adModel;
            if (adModel != null) {
                // Exposes the config's refresh interval to the app under key 1001, readable
                // through NativeAdAssets.get(1001, ...).
                assetMap.put(1001, adModel.getInt("refresh_interval"));

                new StringBuilder("onNativeAdLoaded, [mode:").append(adModel.getInt("mode")).append("]");

                // 1. 反注册 + 取消注册广播接收者.
                try {
                    // Removes any earlier registration first, so a repeated load doesn't leave the
                    // receiver registered twice. LocalBroadcastManager is reached by reflection
                    // with any Throwable caught, so if that class is absent the step is skipped
                    // rather than failing the load.
                    if (impressionReceiver.registered) {
                        Object inst = Reflection.invokeStatic("android.support.v4.content.LocalBroadcastManager",
                                                              "getInstance",
                                                              new Class[]{Context.class},
                                                              new Object[]{context.getApplicationContext()});

                        Reflection.invokeMethod(inst,
                                                inst.getClass(),
                                                "unregisterReceiver",
                                                new Class[]{BroadcastReceiver.class},
                                                impressionReceiver);
                        impressionReceiver.registered = false;
                    }
                } catch (Throwable e) {
                    new StringBuilder("exception on unRegister LocalBroadcastReceiver![").append(e.toString())
                            .append("]");
                }

                // 2. register intent Receiver.
                switch (adModel.getInt("mode")) {
                    case 2:
                        try {
                            IntentFilter filter = new IntentFilter();
                            filter.addAction("com.ucweb.union.ads.native.impression:" + requestId);
                            filter.addAction("com.ucweb.union.ads.native.click:" + requestId);

                            Object inst = Reflection.invokeStatic("android.support.v4.content.LocalBroadcastManager",
                                                                  "getInstance",
                                                                  new Class[]{Context.class},
                                                                  new Object[]{context.getApplicationContext()});

                            Reflection.invokeMethod(inst,
                                                    inst.getClass(),
                                                    "registerReceiver",
                                                    new Class[]{BroadcastReceiver.class, IntentFilter.class},
                                                    impressionReceiver, filter);
                            impressionReceiver.registered = true;
                        } catch (Throwable e) {
                            new StringBuilder("exception on register LocalBroadcastReceiver![").append(e.toString())
                                    .append("]");
                        }
                        break;
                }
            }

            // Key 10 is what NativeAdAssets.getNativeId returns, so the app can put the id into
            // the mode 2 broadcast actions.
            assetMap.put(10, requestId);
            // A new NativeAdAssets replaces the previous one on each success.
            assets = new NativeAdAssets(assetMap);

            // 5. notify listener.
            if (adListener != null)
                adListener.onAdLoaded(NativeAd.this);
        }

        @Override
        public final void onAdFailed(final Advertiser advertiser,
                                     final AdError error) {
            // Report the failure to our statistical server.
            final String advName = null != advertiser ? advertiser.getId() : "";
            final String publisherPlacementId = ObjectSparseArray.getOrDefault(requestOptions, 101, "");
            MediationStatistics.reportError("native_fail", publisherPlacementId, advName, error.getErrorCode());

            Logger.log("Native", "[%s][%s]AdError<%d><%s>",
                         advName,
                         publisherPlacementId,
                         error.getErrorCode(),
                         error.getErrorMessage());
            error.getErrorCode();
            // Falls through to the next pending loader first. adListener hears only when no loader
            // remains, and then receives the last loader's error.
            if (startNextLoader())
                return;

            stopLoading();
            // Clearing activeLoader after an exhausted run lets startNextLoader log its "no
            // configuration" message if it later runs with nothing to start.
            activeLoader = null;

            if (adListener != null) {
                adListener.onAdError(NativeAd.this, error);
            }
        }

        // The generic load and open callbacks are left empty; native success arrives through
        // onAdNativeLoaded instead.
        @Override
        public final void onAdLoaded(Advertiser advertiser) {
        }

        @Override
        public final void onAdOpened(Advertiser advertiser) {
        }

        @Override
        public final void onAdClicked(final Advertiser advertiser) {
            if (adListener != null) {
                adListener.onAdClicked(NativeAd.this);
            }
        }
    };

    //===========================================================
    // Events / AdMaster Process
    //===========================================================

    @SuppressWarnings("unused")
    public void onEventMainThread(AdmasterUploader.Result event) {
        // Uses "" when loadAd never set requestOptions, so no real placement id can match.
        final String placementId = ObjectSparseArray.getOrDefault(requestOptions, 101, "");
        // Results for other placements are ignored and the bus registration is kept. Codes other
        // than 1000 unregister and give adListener a server error.
        if (!placementId.equals(event.adId))
            return;
        Singletons.get(AdmasterUploader.class).eventBus.unregister(this);
        switch (event.code) {
            case 1000:
                handleAdMasterSuccess(placementId);
                break;
            default:
                if (adListener != null) {
                    adListener.onAdError(this, AdError.serverError);
                }
                break;
        }
    }

    /**
     * Rebuilds loaders from the cached advertiser list, in list order. If the list is null or no
     * usable loader results, adListener gets remoteClosed.
     */
    public void handleAdMasterSuccess(String placementId) {
        // Clear first!
        loaders.clear();

        // Advertiser configs for the placement come from AdMasterModelCache. A null list means
        // nothing is available, and adListener gets remoteClosed.
        List<AdmasterStateResponse> advertisers = Singletons.get(AdMasterModelCache.class).getAdvertisers(placementId);
        if (null == advertisers) {
            if (adListener != null) {
                adListener.onAdError(this, AdError.remoteClosed);
            }
            return;
        }

        for (AdmasterStateResponse adModel : advertisers) {
            // Each config gets its own loader, which receives the adapter for that config's
            // provider.
            NativeLoader loader = new NativeLoader(context, this);
            try {
                loader.adModel = adModel;

                String provider;
                // When the "advertiser" string is blank, the loader keeps a null advertiser but
                // still reaches the isSucceeded check below.
                if (loader.adModel != null && !Strings.isBlank(provider = loader.adModel.getString("advertiser"))) {
                    // 0. collect the adverting provider; fail if its dependencies are missing.
                    try {
                        // Class.forName probes that the provider's SDK class is on the classpath
                        // before its adapter is built. A ClassNotFoundException becomes an
                        // AdException, which the outer catch turns into skipping only this config.
                        switch (provider) {
                            case "facebook":
                                Class.forName("com.facebook.ads.Ad");
                                FacebookAdapter facebookAdv = new FacebookAdapter();
                                facebookAdv.loader = loader;
                                loader.advertiser = facebookAdv;
                                break;
                            case "union":
                                Class.forName("com.ucweb.union.ads.union.AdView");
                                UnionAdapter unionAdv = new UnionAdapter();
                                unionAdv.loader = loader;
                                loader.advertiser = unionAdv;
                                break;
                            case "admob":
                                Class.forName("com.google.android.gms.ads.AdView");
                                Class.forName("com.google.android.gms.ads.AdView");
                                AdMobAdapter adMobAdv = new AdMobAdapter();
                                adMobAdv.loader = loader;
                                loader.advertiser = adMobAdv;
                                break;
                            default:
                                Assertions.check(false, "");
                                break;
                        }
                    } catch (ClassNotFoundException e) {
                        Log.e("Mediation Sdk", provider + " dependencies class doesn't found, " +
                                               "Mediation Sdk can't request from " + provider + ".");
                        throw new AdException(provider + " dependencies \"" + e.getLocalizedMessage() + "\" class doesn't found.");
                    }
                }

            } catch (AdException e) {
                e.printStackTrace();
                // Skips only the failing config; the remaining configs are still processed.
                continue;
            }
            loader.listener = (NativeListener) adapterListener;
            loader.params = requestOptions;
            // A loader is queued only when its config reports isSucceeded, keeping the cache's
            // order as the fallback order.
            if (adModel.isSucceeded())
                loaders.offer(loader);
        }

        // pendingLoaders is rebuilt from the fresh loaders and the first one is started. If no
        // loader was queued, adListener gets remoteClosed.
        if (loaders != null && loaders.size() > 0) {

            pendingLoaders.clear();
            if (loaders != null) {
                pendingLoaders = new LinkedList<>(loaders);
            }
            startNextLoader();
            return;
        }
        if (adListener != null) {
            adListener.onAdError(this, AdError.remoteClosed);
        }
    }

    // ==========================================================
    // Intent
    // ==========================================================

    private ImpressionReceiver impressionReceiver = new ImpressionReceiver();

    /**
     * Receives the local impression and click broadcasts registered in onAdNativeLoaded and
     * replays them on the loaded advertiser.
     */
    private final class ImpressionReceiver extends BroadcastReceiver {

        /**
         * Set only after register or unregister succeeds, so unregisterReceiver is attempted only
         * for a registration that took place.
         */
        boolean registered;

        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores broadcasts unless a loader has loaded and its config is mode 2.
            if (null == loadedLoader || loadedLoader.adModel.getInt("mode") != 2)
                return;

            String action = intent.getAction();
            if (Strings.isBlank(action))
                return;
            new StringBuilder("LocalBroadcastReceiver::onReceive[action:").append(action).append("]");

            // Drops the requestId suffix before comparing. For example,
            // "com.ucweb.union.ads.native.click:abc" becomes "com.ucweb.union.ads.native.click".
            // Matching the id itself is left to the IntentFilter.
            action = action.split(":")[0];
            if ("com.ucweb.union.ads.native.impression".equals(action)) {
                new StringBuilder().append(loadedLoader).append("::show");
                final NativeLoader loader = loadedLoader;
                if (loader.advertiser != null) {
                    loader.advertiser.show();
                }
            } else if ("com.ucweb.union.ads.native.click".equals(action)) {
                new StringBuilder().append(loadedLoader).append("::performClick");

                final NativeLoader loader = loadedLoader;
                if (loader.advertiser != null) {
                    loader.advertiser.performClick();
                }
            }
        }
    }

}
