package com.ucweb.union.ads.union;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Movie;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import com.ucweb.union.ads.AdError;
import com.ucweb.union.ads.AdListener;
import com.ucweb.union.ads.AdRequest;
import com.ucweb.union.ads.AdSize;
import com.ucweb.union.ads.UnionAd;
import com.ucweb.union.ads.union.ui.view.GifDrawable;
import com.ucweb.union.base.component.ContextHolder;
import com.ucweb.union.base.component.UiScheduler;
import com.ucweb.union.stub.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class UnionAdsTest {

    /** Robolectric has no GIF decoder behind Movie: this one reads the size through ImageIO. */
    @Implements(Movie.class)
    public static class ShadowGifMovie {
        private int width;
        private int height;

        @Implementation
        protected static Movie nativeDecodeStream(final InputStream in) throws IOException {
            final BufferedImage image = ImageIO.read(in);
            if (image == null) {
                return null;
            }
            final Movie movie = ReflectionHelpers.callConstructor(Movie.class, ClassParameter.from(long.class, 1L));
            final ShadowGifMovie shadow = Shadow.extract(movie);
            shadow.width = image.getWidth();
            shadow.height = image.getHeight();
            return movie;
        }

        @Implementation
        protected int width() {
            return width;
        }

        @Implementation
        protected int height() {
            return height;
        }
    }

    private static final String SLOT = "/slot/index.php";

    private StubServer server;
    private Application app;

    /** Records the listener calls, each made on the main thread. */
    private static final class Events extends CopyOnWriteArrayList<String> implements AdListener {
        private void record(final String event) {
            add(Looper.myLooper() == Looper.getMainLooper() ? event : event + " off main");
        }

        @Override public void onAdLoaded(final UnionAd ad) { record("loaded"); }
        @Override public void onAdClosed(final UnionAd ad) { record("closed"); }
        @Override public void onAdOpened(final UnionAd ad) { record("opened"); }
        @Override public void onAdClicked(final UnionAd ad) { record("clicked"); }
        @Override public void onAdError(final UnionAd ad, final AdError e) { record("error " + e.getErrorCode()); }
    }

    private static void waitFor(final BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    private static JSONObject ad(final String name, final String banner) throws Exception {
        return new JSONObject().put("app_name", name).put("desc", name + " desc")
                .put("click_url", "http://shop.example/" + name)
                .put("icon", "http://img.example/img/" + name + ".png").put("img_url", banner)
                .put("beacons", new JSONArray().put("<img src=\"http://track.example/show\">"))
                .put("click_tracks", new JSONArray().put("<img src=\"http://track.example/click\">"));
    }

    private static AdRequest request() {
        return AdRequest.newBuilder().pub("p1").build();
    }

    private AdView loadBanner(final Events events) throws InterruptedException {
        final AdView view = new AdView(app, AdSize.BANNER);
        view.setAdListener(events);
        view.loadAd(request());
        waitFor(() -> !events.isEmpty() && (events.size() > 1 || !events.get(0).equals("loaded")));
        return view;
    }

    private NativeAdLoader loadNative(final NativeAdLoader loader, final Events events) throws InterruptedException {
        final int before = events.size();
        loader.setAdListener(events);
        loader.loadAd(request());
        waitFor(() -> events.size() > before);
        return loader;
    }

    @Before
    public void setUp() throws Exception {
        // What AppLauncher sets up for the union code; init does nothing once done.
        app = RuntimeEnvironment.getApplication();
        ContextHolder.context = app;
        UiScheduler.init();
        server = StubServer.start();
        server.reset();
        server.union = new JSONObject().put("slot_url", "http://adserver.example/slot");
    }

    @Test
    public void bannerShowsImageAndClickOpensBrowser() throws Exception {
        server.slots.put("banner", new JSONArray().put(new JSONObject()
                .put("click_url", "http://shop.example/b").put("img_url", "http://img.example/img/b.png")));
        final Events events = new Events();
        final AdView view = loadBanner(events);

        assertEquals(List.of("loaded", "opened"), events);
        assertEquals(8, ((BitmapDrawable) view.imageView.getDrawable()).getBitmap().getWidth());
        assertEquals("banner", server.received(SLOT).get(0).query.get("adtype"));
        assertEquals("p1", server.received(SLOT).get(0).query.get("pub"));

        view.imageView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("clicked", events.get(2));
        final Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://shop.example/b", intent.getDataString());
    }

    @Test
    @Config(shadows = ShadowGifMovie.class)
    public void nativeLoadsServesCacheOpensAndClicks() throws Exception {
        server.slots.put("native", new JSONArray().put(ad("a", "http://img.example/img/a.gif"))
                .put(ad("b", "")));
        final Events events = new Events();
        final NativeAdLoader loader = loadNative(new NativeAdLoader(app), events);

        assertEquals(List.of("loaded"), events);
        assertEquals("3", server.received(SLOT).get(0).query.get("req_num"));
        assertEquals("a", loader.adData.appName);
        assertEquals("a desc", loader.adData.description);
        assertTrue(loader.adData.icon.getDrawable() instanceof BitmapDrawable);
        assertEquals(8, ((GifDrawable) loader.adData.banner.getDrawable()).getIntrinsicWidth());

        loader.openAd();
        loader.clickAd();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("loaded", "opened", "clicked"), events);
        assertEquals("http://shop.example/a", shadowOf(app).getNextStartedActivity().getDataString());

        loadNative(loader, events);
        assertEquals("b", loader.adData.appName);
        assertEquals(1, server.received(SLOT).size());
    }

    @Test
    public void cachedAdsExpire() throws Exception {
        server.union.put("expire_min", 0);
        server.slots.put("native", new JSONArray().put(ad("a", "")).put(ad("b", "")));
        final Events events = new Events();
        final NativeAdLoader loader = loadNative(new NativeAdLoader(app), events);
        Thread.sleep(5);
        loadNative(loader, events);

        assertEquals(List.of("loaded", "loaded"), events);
        assertEquals("a", loader.adData.appName);
        assertEquals(2, server.received(SLOT).size());
    }

    @Test
    public void emptyAnswerOrHttpErrorIsNoFill() throws Exception {
        for (final boolean httpError : new boolean[] {false, true}) {
            if (httpError) {
                server.failures.put(SLOT, 500);
            }
            final Events banner = new Events();
            loadBanner(banner);
            final Events nativeEvents = new Events();
            loadNative(new NativeAdLoader(app), nativeEvents);
            assertEquals(List.of("error 1001"), banner);
            assertEquals(List.of("error 1001"), nativeEvents);
        }
    }

    @Test
    public void configFailureIs1002() throws Exception {
        server.union = null;
        final Events banner = new Events();
        loadBanner(banner);
        final Events nativeEvents = new Events();
        loadNative(new NativeAdLoader(app), nativeEvents);

        assertEquals(List.of("error 1002"), banner);
        assertEquals(List.of("error 1002"), nativeEvents);
        assertEquals(0, server.received(SLOT).size());
    }
}
