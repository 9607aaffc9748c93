package com.ucweb.union.ads;

import android.content.Context;

import com.ucweb.union.ads.common.StatisticModule;
import com.ucweb.union.ads.common.app.AppLauncher;
import com.ucweb.union.ads.mediation.MediationStartupPart;

public final class UnionAdsSdk {

    /**
     * Not instantiable; start is the only entry point.
     */
    private UnionAdsSdk() {
    }

    public static void start(Context context) {
        // Passes the statistics and mediation startup parts to AppLauncher, then launches them.
        AppLauncher launcher = AppLauncher.start(context,
                                                 new StatisticModule(),
                                                 new MediationStartupPart());
        launcher.launch();
    }
}
