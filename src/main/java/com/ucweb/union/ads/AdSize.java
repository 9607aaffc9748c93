package com.ucweb.union.ads;

import android.content.Context;

import com.ucweb.union.ui.util.DensityUtils;

/**
 * The size of an ad in dp.
 */
public final class AdSize {

    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize DEFAULT = BANNER;

    private final int width;
    private final int height;

    public AdSize(final int width, final int height) {
        this.width = width;
        this.height = height;
    }

    /** The given size, narrowed to the screen's width when it is wider. */
    public static AdSize createAdSize(final AdSize size, final Context context) {
        final float density = context.getResources().getDisplayMetrics().density;
        final int screenWidth = (int) (context.getResources().getDisplayMetrics().widthPixels / density);
        return size.width <= screenWidth ? size : new AdSize(screenWidth, size.height);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getWidthInPixels(final Context context) {
        return DensityUtils.dpToPx(width);
    }

    public int getHeightInPixels(final Context context) {
        return DensityUtils.dpToPx(height);
    }
}
