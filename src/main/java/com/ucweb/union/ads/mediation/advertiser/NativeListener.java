/*
 * Adds a native-load callback that hands the caller the loader and the parameters along with the
 * advertiser.
 */
package com.ucweb.union.ads.mediation.advertiser;

import com.ucweb.union.ads.mediation.loader.NativeLoader;
import com.ucweb.union.base.collection.ObjectSparseArray;

public interface NativeListener extends AdvertiserListener {
    void onAdNativeLoaded(final Advertiser advertiser,
                          final NativeLoader loader,
                          final ObjectSparseArray params);
}
