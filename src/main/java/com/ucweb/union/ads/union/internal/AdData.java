/*
 * Plain mutable holder for one banner ad: the parser fills the public fields, and image is set
 * once the picture has been downloaded; it has no behavior of its own.
 */
package com.ucweb.union.ads.union.internal;

import android.graphics.drawable.Drawable;

import java.util.List;

/**
 * One banner ad of the slot answer, as SingleAdResponseHandler parses it, with its downloaded
 * image.
 */
public final class AdData {
    public String campaignId;
    public String clickUrl;
    public List<String> beaconUrls;
    public String adType;
    public String text;
    public String imgUrl;
    public String imprKey;
    public String matType;
    public String packageName;
    public String appName;
    public String description;
    public String icon;
    public String source;
    public long expireTime;
    // The image downloaded from imgUrl.
    public Drawable image;
}
