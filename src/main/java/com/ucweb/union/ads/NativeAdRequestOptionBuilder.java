/*
 * Collects native-specific request options under keys 400 to 402 in an ObjectSparseArray and wraps
 * them in an AdRequestOption. Its constructor is package-private, so apps obtain it only through
 * this package.
 */
package com.ucweb.union.ads;

import com.ucweb.union.base.collection.ObjectSparseArray;

public class NativeAdRequestOptionBuilder {
    private final ObjectSparseArray options;

    NativeAdRequestOptionBuilder() {
        options = new ObjectSparseArray();
    }

    public NativeAdRequestOptionBuilder requestExtraResource(boolean on) {
        options.put(400, on);
        return this;
    }

    /**
     * A null size leaves keys 401 and 402 unset; otherwise the call delegates to the width and
     * height overload.
     */
    public NativeAdRequestOptionBuilder requestCoverImageSize(AdSize coverImageSize) {
        if (coverImageSize != null) {
            requestCoverImageSize(coverImageSize.getWidth(), coverImageSize.getHeight());
        }
        return this;
    }

    public NativeAdRequestOptionBuilder requestCoverImageSize(int width, int height) {
        options.put(401, width);
        options.put(402, height);
        return this;
    }

    public AdRequestOption build() {
        return new AdRequestOption(options);
    }
}
