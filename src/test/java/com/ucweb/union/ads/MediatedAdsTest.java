/*
 * Robolectric tests that write a per-pub mediation config into StubServer, load an ad format with
 * it and record every AdListener callback as a string in events. idleUntil pumps the main looper
 * while background work runs. Each test then checks the exact callback sequence, the requests the
 * server received and the views or native assets produced. setUp must run before each test: it
 * boots the SDK once per JVM and resets the singletons, the server and the failing placements, so
 * no state leaks between tests.
 */
package com.ucweb.union.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.ucweb.union.ads.common.app.AppLauncher;
import com.ucweb.union.base.app.AppBootstrap;
import com.ucweb.union.base.component.ContextHolder;
import com.ucweb.union.base.pattern.Singletons;
import com.ucweb.union.stub.SdkStubs;
import com.ucweb.union.stub.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The mediated BannerAdView, InterstitialAd and NativeAd over the own network and the Facebook and AdMob stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class MediatedAdsTest {

    private Application app;
    private StubServer server;
    /**
     * Callbacks in arrival order; tests compare it to a whole list, so an extra or a missing
     * callback fails.
     */
    private final List<String> events = new ArrayList<>();
    private final AdListener listener = new AdListener() {
        @Override
        public void onAdLoaded(final UnionAd ad) {
            events.add("loaded");
        }

        @Override
        public void onAdClosed(final UnionAd ad) {
            events.add("closed");
        }

        @Override
        public void onAdOpened(final UnionAd ad) {
            events.add("opened");
        }

        @Override
        public void onAdClicked(final UnionAd ad) {
            events.add("clicked");
        }

        // The code is kept in the string so a test can wait for one specific error, such as "error
        // 1001".
        @Override
        public void onAdError(final UnionAd ad, final AdError error) {
            events.add("error " + error.getErrorCode());
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Started as AppLauncher does it, once for the JVM; each test gets fresh singletons.
        if (!AppBootstrap.getInstance().isReady()) {
            AppLauncher.start(app).start();
        }
        ContextHolder.context = app;
        // Drops singletons made in earlier tests, so state they hold cannot reach this one.
        Singletons.clear();
        server = StubServer.start();
        // Tests count server.received from an empty record, and
        // offlineEndsInNetworkErrorAskingNoServer asserts that it stays empty.
        server.reset();
        // The set is static, so a placement added by one test would otherwise keep failing in the
        // next.
        SdkStubs.failing.clear();
    }

    /** The pub's mediation config: advertiser, placement_id, mode for each advertiser. */
    private void config(final String pub, final Object... advertisers) throws Exception {
        final JSONArray array = new JSONArray();
        // advertisers is read in triples, so its length must be a multiple of three; config("p",
        // "admob", "am", 1) yields one entry with advertiser admob, placement_id am, mode 1, state
        // 1 and refresh_interval 30. Entries keep the order given.
        for (int i = 0; i < advertisers.length; i += 3) {
            array.put(new JSONObject().put("advertiser", advertisers[i])
                    .put("placement_id", advertisers[i + 1]).put("mode", advertisers[i + 2])
                    .put("state", 1).put("refresh_interval", 30));
        }
        server.mediation.put(pub, array);
    }

    private void load(final UnionAd ad, final String pub) {
        // The listener is set before loadAd so no callback of this load is missed.
        ad.setAdListener(listener);
        ad.loadAd(AdRequest.newBuilder().pub(pub).build());
    }

    private void idleUntil(final BooleanSupplier done) throws InterruptedException {
        // At most 400 rounds of 25 ms, about ten seconds; idling runs callbacks posted to the main
        // thread while background threads finish.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // A last idle runs anything posted after the final check, and the assertion message shows
        // which events did arrive.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.toString(), done.getAsBoolean());
    }

    private void idleUntil(final String event) throws InterruptedException {
        idleUntil(() -> events.contains(event));
    }

    @Test
    public void bannerSkipsUnknownAndFailingAdvertisers() throws Exception {
        // Three advertisers in order: an unknown name, a configured one whose placement fails, and
        // a working one.
        config("p-banner", "nope", "x", 1, "facebook", "fb-banner", 1, "admob", "am-banner", 1);
        SdkStubs.failing.add("fb-banner");
        final BannerAdView banner = new BannerAdView(app);
        load(banner, "p-banner");
        idleUntil("loaded");
        // Only the third advertiser's success shows; the skipped and the failed ones add no
        // callback.
        assertEquals(List.of("loaded"), events);
        assertEquals("p-banner", server.received("/index.php").get(0).query.get("pub"));
        // The banner wraps the advertiser's view in a container at child 0.
        final ViewGroup container = (ViewGroup) banner.getChildAt(0);
        assertTrue(container.getChildAt(0) instanceof com.google.android.gms.ads.AdView);
    }

    @Test
    public void bannerFromALayoutShowsItsAd() throws Exception {
        config("p-layout", "admob", "am-banner", 1);
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The AttributeSet constructor is the one used when the view comes from a layout, here
        // with an Activity as the context.
        final BannerAdView banner = new BannerAdView(activity, Robolectric.buildAttributeSet().build());
        load(banner, "p-layout");
        idleUntil("loaded");
        final ViewGroup container = (ViewGroup) banner.getChildAt(0);
        assertTrue(container.getChildAt(0) instanceof com.google.android.gms.ads.AdView);
    }

    @Test
    public void interstitialShowsAndCloses() throws Exception {
        config("p-inter", "admob", "am-inter", 1);
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final InterstitialAd ad = new InterstitialAd(activity);
        load(ad, "p-inter");
        idleUntil("loaded");
        // show comes after loaded, and closing the shown dialog through ShadowDialog is what
        // produces closed.
        ad.show();
        idleUntil("opened");
        ShadowDialog.getLatestDialog().dismiss();
        idleUntil("closed");
        assertEquals(List.of("loaded", "opened", "closed"), events);
    }

    @Test
    public void nativeAssetsAndClickOnBoundView() throws Exception {
        config("p-native1", "facebook", "fb-native", 1);
        final NativeAd ad = new NativeAd(app);
        load(ad, "p-native1");
        idleUntil("loaded");
        final NativeAdAssets assets = ad.getNativeAdAssets();
        // The expected strings embed the placement id fb-native from the config.
        assertEquals("title fb-native", assets.getTitle());
        assertEquals("body fb-native", assets.getDescription());
        assertEquals("https://facebook.example/fb-native/icon.png", assets.getIcon().getUrl());
        assertEquals("https://facebook.example/fb-native/cover.png", assets.getCover().getUrl());
        assertEquals(36, assets.getNativeId().length());
        assertEquals(Integer.valueOf(30), assets.get(1001, null));
        assertEquals("facebook", ad.getAdvertiserProvider());

        final FrameLayout container = new FrameLayout(app);
        final Button button = new Button(app);
        container.addView(button);
        // Registers the container with the button as the clickable view; the click is asserted
        // right after performClick, with no idling, so it must be reported at once on the main
        // thread.
        ad.registerViewForInteraction(container, button);
        button.performClick();
        assertEquals(List.of("loaded", "clicked"), events);
    }

    @Test
    public void unionLoadsEachFormatAfterAFailingAdvertiser() throws Exception {
        // server.union supplies the slot_url, and the same ad goes under all three slot types so
        // each format finds one.
        server.union = new JSONObject().put("slot_url", "http://adserver.example/slot");
        final JSONObject ad = new JSONObject().put("app_name", "u").put("desc", "u desc")
                .put("click_url", "http://shop.example/u").put("icon", "http://img.example/img/u.png")
                .put("img_url", "http://img.example/img/u.png");
        for (final String type : new String[] {"banner", "half_screen", "native"}) {
            server.slots.put(type, new JSONArray().put(ad));
        }
        config("p-union", "facebook", "fb-u", 1, "union", "u-pub", 1);
        // facebook fails first for every format, so each load reaches the union entry.
        SdkStubs.failing.add("fb-u");

        final BannerAdView banner = new BannerAdView(app);
        load(banner, "p-union");
        idleUntil("loaded");
        assertTrue(((ViewGroup) banner.getChildAt(0)).getChildAt(0) instanceof com.ucweb.union.ads.union.AdView);
        // The union placement_id u-pub is what the slot request carries as pub.
        assertEquals("u-pub", server.received("/slot/index.php").get(0).query.get("pub"));

        // Cleared between formats so each sequence is checked on its own.
        events.clear();
        final InterstitialAd interstitial = new InterstitialAd(Robolectric.buildActivity(Activity.class).setup().get());
        load(interstitial, "p-union");
        idleUntil("loaded");
        interstitial.show();
        ShadowDialog.getLatestDialog().dismiss();
        idleUntil("closed");
        assertEquals(List.of("loaded", "opened", "closed"), events);

        events.clear();
        final NativeAd nativeAd = new NativeAd(app);
        load(nativeAd, "p-union");
        idleUntil("loaded");
        assertEquals("u", nativeAd.getNativeAdAssets().getTitle());
        assertEquals("union", nativeAd.getAdvertiserProvider());
        final FrameLayout container = new FrameLayout(app);
        final Button button = new Button(app);
        container.addView(button);
        nativeAd.registerViewForInteraction(container, button);
        button.performClick();
        // Here the click is waited for rather than asserted right after performClick.
        idleUntil("clicked");
    }

    @Test
    public void nativeMode2BroadcastsOfItsOwnId() throws Exception {
        // Mode 2 for this entry; clicks then come back as local broadcasts whose action ends with
        // the native id.
        config("p-native2", "admob", "am-native", 2);
        final NativeAd ad = new NativeAd(app);
        load(ad, "p-native2");
        idleUntil("loaded");
        final NativeAdAssets assets = ad.getNativeAdAssets();
        assertEquals("title am-native", assets.getTitle());
        assertEquals("https://admob.example/am-native/cover.png", assets.getCovers().get(0).getUrl());

        final LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        // A click for another id and an impression must add nothing; only the click carrying this
        // ad's id reports clicked.
        broadcasts.sendBroadcast(new Intent("com.ucweb.union.ads.native.click:another-id"));
        broadcasts.sendBroadcast(new Intent("com.ucweb.union.ads.native.impression:" + assets.getNativeId()));
        broadcasts.sendBroadcast(new Intent("com.ucweb.union.ads.native.click:" + assets.getNativeId()));
        idleUntil("clicked");
        assertEquals(List.of("loaded", "clicked"), events);
    }

    @Test
    public void nativeErrorOnlyAfterEveryAdvertiserFailed() throws Exception {
        config("p-fail", "facebook", "fb-fail", 1, "admob", "am-fail", 1);
        SdkStubs.failing.add("fb-fail");
        SdkStubs.failing.add("am-fail");
        load(new NativeAd(app), "p-fail");
        idleUntil("error 1001");
        // One error after both placements fail, and none for each failed advertiser.
        assertEquals(List.of("error 1001"), events);
    }

    @Test
    public void everyFormatHearsWhenNoAdvertiserCanLoad() throws Exception {
        // No config for the pub, an empty advertiser list, and only an advertiser out of service.
        server.mediation.put("p-empty", new JSONArray());
        // Listed but with state 0, so this pub has no advertiser that can load.
        server.mediation.put("p-idle", new JSONArray().put(new JSONObject().put("advertiser", "admob").put("state", 0)));
        for (final String pub : new String[] {"p-none", "p-empty", "p-idle"}) {
            load(new BannerAdView(app), pub);
            load(new InterstitialAd(app), pub);
            load(new NativeAd(app), pub);
        }
        // Nine loads in all; the check waits for every callback.
        idleUntil(() -> events.size() == 9);
        // Order matters: the three loads of the unconfigured pub expect error 1003, and the six
        // loads of the empty and state-0 pubs expect error 1004, in load order.
        assertEquals(List.of("error 1003", "error 1003", "error 1003", "error 1004", "error 1004",
                "error 1004", "error 1004", "error 1004", "error 1004"), events);
    }

    @Test
    public void configIsCachedPerPub() throws Exception {
        config("p-cache", "facebook", "fb-cache", 1);
        final BannerAdView banner = new BannerAdView(app);
        load(banner, "p-cache");
        idleUntil("loaded");
        // The banner here is filled by the view from the facebook entry.
        assertTrue(((ViewGroup) banner.getChildAt(0)).getChildAt(0) instanceof com.facebook.ads.AdView);

        events.clear();
        load(new InterstitialAd(app), "p-cache");
        idleUntil("loaded");
        // A second format for the same pub makes no second config request to /index.php.
        assertEquals(1, server.received("/index.php").size());
    }

    @Test
    public void offlineEndsInNetworkErrorAskingNoServer() throws Exception {
        final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        config("p-off", "facebook", "fb-off", 1);
        load(new BannerAdView(app), "p-off");
        load(new InterstitialAd(app), "p-off");
        load(new NativeAd(app), "p-off");
        idleUntil(() -> events.size() == 3);
        assertEquals(List.of("error 1000", "error 1000", "error 1000"), events);
        // Nothing was requested, not even the mediation config.
        assertTrue(server.received.isEmpty());
    }
}
