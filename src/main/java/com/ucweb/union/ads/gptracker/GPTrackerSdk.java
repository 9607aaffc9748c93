/*
 * Public entry points for the tracker. start hooks GPTrackerLifecycle into app startup. resolve
 * rewrites a store click URL to carry a referrer obtained from the shared GPTrackerManager.
 * isResolvedUrl tells whether a URL is among the last five that resolve recorded.
 */
package com.ucweb.union.ads.gptracker;

import android.content.Context;
import android.net.Uri;

import com.ucweb.union.ads.common.StatisticModule;
import com.ucweb.union.ads.common.app.AppLauncher;
import com.ucweb.union.ads.gptracker.internal.GPTrackerLifecycle;
import com.ucweb.union.ads.gptracker.internal.GPTrackerManager;
import com.ucweb.union.ads.gptracker.internal.admaster.model.AdMasterGpSettings;
import com.ucweb.union.base.app.AppBootstrap;
import com.ucweb.union.base.app.AppInfo;
import com.ucweb.union.base.app.LifecycleListener;
import com.ucweb.union.base.pattern.Singletons;
import com.ucweb.union.base.util.PackageUtils;
import com.ucweb.union.base.util.Strings;

public final class GPTrackerSdk {
    public static void start(Context context) {
        GPTrackerLifecycle lifecycle = new GPTrackerLifecycle();
        // If bootstrap has already run, only the listener is added. Otherwise the launcher starts
        // with the statistic module as well.
        if (AppBootstrap.getInstance().isReady()) {
            AppBootstrap.getInstance().registerAll(new LifecycleListener[]{lifecycle});
        } else {
            AppLauncher.start(context, new StatisticModule(), lifecycle).start();
        }
    }

    public static String resolve(String originalUrl, long clickTime) {
        GPTrackerManager manager = GPTrackerManager.getInstance();
        String resultUrl = originalUrl;
        // The input comes back untouched and is not recorded when the gp_tracker_key meta-data is
        // blank, when the settings are inactive, or when the URL is blank.
        if (Strings.isBlank(PackageUtils.getMetaDataString(AppInfo.getPackageName(), "gp_tracker_key"))) {
            return resultUrl;
        }
        if (!Singletons.get(AdMasterGpSettings.class).isActive()) {
            return resultUrl;
        }
        if (Strings.isBlank(originalUrl)) {
            return resultUrl;
        }
        Uri uri = Uri.parse(originalUrl);
        String referrer = manager.referrerManager.resolve(uri, clickTime);
        if (!Strings.isBlank(referrer)) {
            resultUrl = new Uri.Builder().scheme(uri.getScheme()).authority(uri.getAuthority()).path(uri.getPath()).appendQueryParameter("id", uri.getQueryParameter("id")).appendQueryParameter("referrer", referrer).fragment(uri.getFragment()).build().toString();
        }
        // The history is bounded to five entries by dropping the oldest. A URL is recorded here
        // even when no referrer was found and it comes back unchanged.
        if (manager.recentUrls.size() >= 5) {
            manager.recentUrls.pollFirst();
        }
        manager.recentUrls.add(resultUrl);
        return resultUrl;
    }

    public static boolean isResolvedUrl(String url) {
        return GPTrackerManager.getInstance().recentUrls.contains(url);
    }
}
