package com.ucweb.union.ads.gptracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.ucweb.union.ads.common.app.AppLauncher;
import com.ucweb.union.base.app.AppBootstrap;
import com.ucweb.union.base.component.ContextHolder;
import com.ucweb.union.stub.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GPTrackerSdkTest {

    private static final String STORE = "https://play.google.com/store/apps/details?id=";

    private Application app;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The SDK starts once per class loader; later tests only take their own application.
        if (!AppBootstrap.getInstance().isReady()) {
            AppLauncher.start(app).start();
        }
        ContextHolder.context = app;
        server = StubServer.start();
        server.reset();
        // com.a's link redirects twice; com.b is not to be preloaded.
        server.gpTracker.put("k1", new JSONObject().put("state", 1).put("preload", 1).put("preload_config",
                new JSONArray().put(new JSONObject().put("pkg", "com.b").put("preload", 0))));
        server.campaigns.put("k1", new JSONArray()
                .put(new JSONObject().put("package", "com.a")
                        .put("click_url", "https://click.example/click?hops=1&id=com.a&ref=utm_source%3Da"))
                .put(new JSONObject().put("package", "com.b")
                        .put("click_url", "https://click.example/click?id=com.b&ref=b")));
    }

    /** Starts tracking with the key as meta-data (none for null) and waits for the run's alarm. */
    private void start(final String key) throws Exception {
        final Bundle meta = new Bundle();
        meta.putString("gp_tracker_key", key);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = key == null ? null : meta;
        GPTrackerSdk.start(app);
        awaitAlarm();
    }

    /** A run ends by setting the next fetch one hour from now. */
    private ShadowAlarmManager.ScheduledAlarm awaitAlarm() throws Exception {
        final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            final ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
            if (alarm != null && alarm.getTriggerAtMs() == SystemClock.elapsedRealtime() + 3600000L) {
                return alarm;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no alarm an hour ahead");
    }

    @Test
    public void startTracksCampaignsAndRearmsHourly() throws Exception {
        start("k1");
        assertEquals("k1", new JSONObject(server.received("/gptracker/v1/fetch_config").get(0).bodyText())
                .getString("pub"));
        assertEquals("k1", server.received("/CampaignApiService/index.php").get(0).query.get("pub_key"));
        assertEquals(2, server.received("/click").size());
        for (final StubServer.Received click : server.received("/click")) {
            assertEquals("com.a", click.query.get("id"));
        }

        // The alarm's fetch within the hour asks neither server again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        awaitAlarm();
        assertEquals(1, server.received("/gptracker/v1/fetch_config").size());
        assertEquals(1, server.received("/CampaignApiService/index.php").size());
    }

    @Test
    public void resolveAddsCampaignReferrer() throws Exception {
        start("k1");
        final String url = GPTrackerSdk.resolve(STORE + "com.a&hl=en", 5L);
        assertEquals(STORE + "com.a&referrer=utm_source%3Da", url);
        assertTrue(GPTrackerSdk.isResolvedUrl(url));
        assertEquals(STORE + "com.c", GPTrackerSdk.resolve(STORE + "com.c", 5L));
    }

    @Test
    public void inactiveTrackingFetchesNoCampaigns() throws Exception {
        server.gpTracker.put("k1", new JSONObject().put("state", 0).put("preload", 1));
        start("k1");
        assertTrue(server.received("/CampaignApiService/index.php").isEmpty());
        assertEquals(STORE + "com.a", GPTrackerSdk.resolve(STORE + "com.a", 5L));
    }

    @Test
    public void missingKeyAsksNothing() throws Exception {
        start(null);
        assertTrue(server.received.isEmpty());
        assertEquals(STORE + "com.a", GPTrackerSdk.resolve(STORE + "com.a", 5L));
    }
}
