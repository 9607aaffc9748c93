/*
 * Read-only view over the asset map a loader fills for a loaded native ad, mapping fixed integer
 * keys to fields. Each getter returns a default ("" for text, 0.0 for rating, null for images)
 * when its key is absent. NativeAd adds key 10 for its requestId and key 1001 for the refresh
 * interval before wrapping the map. Image carries a URL plus either a pixel size or a scale, and a
 * Drawable the app can attach later.
 */
package com.ucweb.union.ads;

import android.graphics.drawable.Drawable;

import com.ucweb.union.base.collection.ObjectSparseArray;

import java.util.List;

/**
 * A collection of {@link NativeAd} app ad components. Check out {@link NativeAd#getNativeAdAssets()}.
 *
 */
public final class NativeAdAssets {

    private final ObjectSparseArray assetMap;

    public NativeAdAssets(ObjectSparseArray assetMap) {
        this.assetMap = assetMap;
    }

    /**
     * Get&#160;the&#160;ad's&#160;unique&#160;identifier.
     */
    public String getNativeId() {
        // Key 10 holds the owning NativeAd's requestId, written just before this object is built.
        return assetMap.get(10, "");
    }

    /**
     * Get&#160;the&#160;ad's&#160;headline.
     */
    public String getTitle() {
        return assetMap.get(100, "");
    }

    /**
     * Get&#160;the&#160;ad's&#160;body&#160;text.
     */
    public String getDescription() {
        return assetMap.get(101, "");
    }

    /**
     * Get&#160;the&#160;ad's&#160;call&#160;to&#160;action&#160;text.
     */
    public String getTitleForAction() {
        return assetMap.get(102, "");
    }

    /**
     * Get&#160;the&#160;ad's&#160;star&#160;rating
     */
    public Double getRating() {
        // Unlike the text getters, this defaults to 0.0.
        return assetMap.get(104, 0.0);
    }

    /**
     * Get&#160;the&#160;ad's&#160;price
     */
    public String getPrice() {
        return assetMap.get(105, "");
    }

    /**
     * Get&#160;the&#160;ad's&#160;app&#160;icon.
     */
    public Image getIcon() {
        return assetMap.get(201, null);
    }

    /**
     * Get&#160;the&#160;image&#160;component&#160;of&#160;the&#160;ad&#160;that&#160;is&#160;suitable&#160;for&#160;a&#160;large&#160;image&#160;view.
     */
    public Image getCover() {
        // Returns the first element of the key 301 list, or null only when that key is absent.
        List<Image> covers = getCovers();
        if (covers == null)
            return null;

        return covers.get(0);
    }

    /**
     * Get&#160;the&#160;image&#160;components&#160;of&#160;the&#160;ad,&#160;if&#160;there&#160;are&#160;more&#160;than&#160;one.
     */
    public List<Image> getCovers() {
        return assetMap.get(301, null);
    }

    /**
     * Get&#160;the&#160;assets&#160;from&#160;the&#160;another&#160;additional&#160;field.
     */
    public <T> T get(int key, T defaultVal) {
        // Reads any key with an unchecked cast to the default's type. For example, get(1001, 0)
        // returns the refresh interval NativeAd stores.
        return assetMap.get(key, defaultVal);
    }

    /**
     * Each constructor sets either a width and height or a scale; the fields it doesn't take stay
     * 0. The drawable stays null until setDrawable is called.
     */
    public static class Image {
        private final String url;
        private final int width;
        private final int height;
        private final double scale;
        // The actual image
        private Drawable drawable;

        public Image(String url) {
            this.url = url;
            this.width = 0;
            this.height = 0;
            this.scale = 0;
        }

        public Image(String url, int width, int height) {
            this.url = url;
            this.width = width;
            this.height = height;
            this.scale = 0;
        }

        public Image(String url, double scale) {
            this.url = url;
            this.width = 0;
            this.height = 0;
            this.scale = scale;
        }

        /**
         * Gets the URL pointing to the image.
         */
        public String getUrl() {
            return url;
        }

        /**
         * Gets the natural width for this resource.
         */
        public int getWidth() {
            return width;
        }

        /**
         * Gets the natural height for this resource.
         */
        public int getHeight() {
            return height;
        }

        /**
         * Gets the natural scale for this resource.
         */
        public double getScale() {
            return scale;
        }

        /**
         * Sets the image drawable.
         */
        public void setDrawable(Drawable drawable) {
            this.drawable = drawable;
        }

        /**
         * Gets the image drawable; returns null if it has not been loaded yet.
         */
        public Drawable getDrawable() {
            return drawable;
        }
    }
}
