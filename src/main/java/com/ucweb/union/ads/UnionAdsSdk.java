/*
 * SDK entry point with no instances. start builds an AppBootstrap through AppLauncher, with the
 * statistics module and the mediation startup part, and then runs it.
 */
package com.ucweb.union.ads;

import android.content.Context;

import com.ucweb.union.ads.common.StatisticModule;
import com.ucweb.union.ads.common.app.AppLauncher;
import com.ucweb.union.ads.mediation.MediationStartupPart;
import com.ucweb.union.base.app.AppBootstrap;

public final class UnionAdsSdk {

    private UnionAdsSdk() {
    }

    public static void start(Context context) {
        AppBootstrap launcher = AppLauncher.start(context,
                                                 new StatisticModule(),
                                                 new MediationStartupPart());
        launcher.start();
    }
}
