/*
 * Holds one native ad parsed from a JSON object of the slot answer: parse fills every field,
 * turning the icon and img_url strings into NativeAdAssets.Image entries and the beacons and
 * click_tracks arrays into string lists. getIconUrl and getBannerUrl read the URLs back and give
 * null where no image was named, so a downloader can skip absent images.
 */
package com.ucweb.union.ads.union.internal;

import com.ucweb.union.ads.AdSize;
import com.ucweb.union.ads.NativeAdAssets;
import com.ucweb.union.base.util.Strings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One native ad of the slot answer. The icon and banner images get their drawables once
 * CompositeAdListener has downloaded them.
 */
public final class NativeAdData {
    public String appName;
    public String description;
    public String clickUrl;
    // null when the ad names no such image.
    public NativeAdAssets.Image icon;
    public NativeAdAssets.Image banner;
    // HTML snippets, rendered in a WebView on open and on click.
    public List<String> beacons;
    public List<String> clickTracks;

    /** The banner image takes the size asked for, when there is one. */
    public void parse(JSONObject json, AdSize adSize) {
        // optString gives empty strings for missing keys, so appName, description and clickUrl are
        // never null after parse.
        appName = json.optString("app_name");
        description = json.optString("desc");
        clickUrl = json.optString("click_url");
        String iconUrl = json.optString("icon");
        String bannerUrl = json.optString("img_url");
        // A blank icon URL leaves icon null rather than holding an Image with no URL.
        icon = Strings.isBlank(iconUrl) ? null : new NativeAdAssets.Image(iconUrl);
        if (Strings.isBlank(bannerUrl)) {
            banner = null;
        } else if (adSize != null) {
            // The size asked for wins, e.g. a 320 by 50 AdSize creates the banner with width 320
            // and height 50.
            banner = new NativeAdAssets.Image(bannerUrl, adSize.getWidth(), adSize.getHeight());
        } else {
            banner = new NativeAdAssets.Image(bannerUrl);
        }
        beacons = strings(json.optJSONArray("beacons"));
        clickTracks = strings(json.optJSONArray("click_tracks"));
    }

    private static List<String> strings(JSONArray array) {
        // Always returns a new list, empty when the array is missing, so beacons and clickTracks
        // are never null after parse; each element is converted by optString.
        List<String> list = new ArrayList<String>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                list.add(array.optString(i));
            }
        }
        return list;
    }

    public String getIconUrl() {
        return icon != null ? icon.getUrl() : null;
    }

    public String getBannerUrl() {
        return banner != null ? banner.getUrl() : null;
    }
}
