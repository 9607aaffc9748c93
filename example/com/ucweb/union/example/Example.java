package com.ucweb.union.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;

import com.ucweb.union.ads.AdError;
import com.ucweb.union.ads.AdListener;
import com.ucweb.union.ads.AdRequest;
import com.ucweb.union.ads.BannerAdView;
import com.ucweb.union.ads.NativeAd;
import com.ucweb.union.ads.UnionAd;
import com.ucweb.union.ads.UnionAdsSdk;
import com.ucweb.union.stub.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The host app's part: starts the SDK, then loads a mediated banner and a mediated native ad for
 * one pub and prints what came back. Robolectric is the host; the stand-in server answers.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        // The stand-in's answers for the pub: one own-network advertiser and its ads.
        final StubServer server = StubServer.start();
        server.mediation.put("demo-pub", new JSONArray().put(new JSONObject()
                .put("advertiser", "union").put("placement_id", "demo-union").put("mode", 1).put("state", 1)));
        server.union = new JSONObject().put("slot_url", "http://adserver.example");
        final JSONObject ad = new JSONObject().put("app_name", "Demo Game").put("desc", "Play now")
                .put("click_url", "http://shop.example/demo").put("icon", "http://img.example/img/icon.png")
                .put("img_url", "http://img.example/img/banner.png");
        server.slots.put("banner", new JSONArray().put(ad));
        server.slots.put("native", new JSONArray().put(ad));

        final Application app = RuntimeEnvironment.getApplication();
        UnionAdsSdk.start(app);

        final AtomicInteger pending = new AtomicInteger(2);
        final AdListener listener = new AdListener() {
            @Override public void onAdLoaded(final UnionAd ad) { pending.decrementAndGet(); }
            @Override public void onAdClosed(final UnionAd ad) { }
            @Override public void onAdOpened(final UnionAd ad) { }
            @Override public void onAdClicked(final UnionAd ad) { }
            @Override public void onAdError(final UnionAd ad, final AdError error) {
                System.out.println("Error: " + error.getErrorCode() + " " + error.getErrorMessage());
                pending.decrementAndGet();
            }
        };
        final BannerAdView banner = new BannerAdView(app);
        banner.setAdListener(listener);
        banner.loadAd(AdRequest.newBuilder().pub("demo-pub").build());
        final NativeAd nativeAd = new NativeAd(app);
        nativeAd.setAdListener(listener);
        nativeAd.loadAd(AdRequest.newBuilder().pub("demo-pub").build());

        for (int i = 0; i < 400 && pending.get() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        banner.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        System.out.println("Advertiser: " + nativeAd.getAdvertiserProvider());
        System.out.println("Native title: " + nativeAd.getNativeAdAssets().getTitle());
        System.out.println("Banner size: " + banner.getMeasuredWidth() + "x" + banner.getMeasuredHeight() + " px");
    }
}
