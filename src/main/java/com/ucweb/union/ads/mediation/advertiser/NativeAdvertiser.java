package com.ucweb.union.ads.mediation.advertiser;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.ucweb.union.ads.AdException;
import com.ucweb.union.ads.common.admaster.model.AdmasterStateResponse;
import com.ucweb.union.base.collection.ObjectSparseArray;

/**
 * Native source. NativeLoader catches and logs an AdException from load, and reports it as an
 * internal error.
 */
public interface NativeAdvertiser extends Advertiser {
    void load(final NativeListener listener,
              final Context context,
              final AdmasterStateResponse adModel,
              final ObjectSparseArray params) throws AdException;

    void bindViews(final ViewGroup container, final View... views);

    void show();

    void performClick();
}
