/*
 * Robolectric tests of the push flow through DaemonService, with the test doing the host system's
 * part: start installs the push_key meta-data, calls Push.start and runs the service it asked for,
 * and run delivers each later service intent that a notification or alarm pending intent queued.
 * With a key, one slot request yields an ad notification, statistic lines in the push files, a
 * stored last-show time and a service alarm one hour out. A recent show or a missing key
 * suppresses the fetch. PushConfigStore is cleared before each test, and settle gives background
 * writes time to end.
 */
package com.ucweb.union.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.ucweb.union.ads.common.StatisticModule;
import com.ucweb.union.ads.common.daemon.DaemonService;
import com.ucweb.union.ads.push.model.PushConfigStore;
import com.ucweb.union.base.app.AppBootstrap;
import com.ucweb.union.base.component.ContextHolder;
import com.ucweb.union.base.pattern.Singletons;
import com.ucweb.union.base.util.FileUtils;
import com.ucweb.union.stub.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private static final String SLOT = "/slot/index.php";
    /**
     * Store key for the last show time in ms since the epoch; tests read it and backdate it.
     */
    private static final String LAST_SHOW = "Key#L^S*T";
    /**
     * One hour in ms, 3600 × 1000; the daemon alarm is expected this far ahead.
     */
    private static final long HOUR = 3600000L;

    private Application app;
    private StubServer server;
    private PushConfigStore store;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ContextHolder.context = app;
        // The SDK starts once per JVM; the ready check skips it for later tests.
        if (!AppBootstrap.getInstance().isReady()) {
            UnionAdsSdk.start(app);
        }
        // Another test may have cleared the singletons: registers the statistics again (kept if there).
        new StatisticModule().onInit();
        server = StubServer.start();
        server.reset();
        // Statistic uploads fail, so the push lines stay in the files to be read.
        server.failures.put("/log/client.log", 500);
        // A slot_url and one native ad whose app_name and desc become the notification's title and
        // text.
        server.union = new JSONObject().put("slot_url", "http://adserver.example/slot");
        server.slots.put("native", new JSONArray().put(new JSONObject().put("app_name", "Game")
                .put("desc", "Play it").put("click_url", "http://shop.example/game")
                .put("icon", "http://img.example/img/game.png")));
        store = Singletons.get(PushConfigStore.class);
        // Cleared so LAST_SHOW reads 0 unless a test sets it.
        store.clear();
    }

    private static void waitUntil(final String what, final BooleanSupplier condition) throws Exception {
        // At most 1000 rounds of 10 ms, about ten seconds, idling the main looper before each
        // check.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /**
     * Lets a fetch that should not happen have its time to show, and after each test lets the
     * statistic writes in flight end before Robolectric drops the main looper's queue.
     */
    @After
    public void settle() throws Exception {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Push.start with the key as meta-data (none for null); the host runs the service it asked for. */
    private ServiceController<DaemonService> start(final String key) {
        final Bundle meta = new Bundle();
        // With a null key the bundle is not installed at all, so metaData itself is null rather
        // than lacking one entry.
        meta.putString("push_key", key);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = key == null ? null : meta;
        Push.start(app);
        // Push.start only queues a service intent; building DaemonService with it, creating it and
        // delivering startId 1 does what the system would, and the controller is returned so later
        // intents reach the same instance.
        return Robolectric.buildService(DaemonService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
    }

    /** The host runs the service intent a pending intent started. */
    private void run(final ServiceController<DaemonService> service, final int startId) {
        // Takes the next queued service intent, so each pending intent send must be followed by
        // one run; startId counts up with each delivery.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, startId);
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private ShadowAlarmManager.ScheduledAlarm daemonAlarm() {
        for (final ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // The first alarm whose pending intent starts a service; null when none was set.
            if (shadowOf(alarm.operation).isServiceIntent()) {
                return alarm;
            }
        }
        return null;
    }

    /** The lines written for the push statistic. */
    private static String pushLog() throws Exception {
        final StringBuilder text = new StringBuilder();
        for (final String dir : new String[] {"work", "stash"}) {
            // Files starting with ECBPD in both the work and stash dirs; listFiles gives null for
            // a missing dir, which is read as no files.
            final File[] files = new File(FileUtils.getFilesDirPath(), dir).listFiles((d, n) -> n.startsWith("ECBPD"));
            for (final File file : files == null ? new File[0] : files) {
                text.append(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
            }
        }
        return text.toString();
    }

    private static boolean logged(final String... events) {
        try {
            final String log = pushLog();
            for (final String event : events) {
                // Each event must appear as ev_ct=push`ev_ac=<event>`pub=pk1`, so
                // logged("user_click") looks for ev_ct=push`ev_ac=user_click`pub=pk1`.
                if (!log.contains("ev_ct=push`ev_ac=" + event + "`pub=pk1`")) {
                    return false;
                }
            }
            return true;
        } catch (final Exception e) {
            // A failed read counts as not logged, so waitUntil keeps trying.
            return false;
        }
    }

    @Test
    public void showsAdNotificationClicksAndRearms() throws Exception {
        // Taken before start, so LAST_SHOW >= before shows the time was written during this test.
        final long before = System.currentTimeMillis();
        final ServiceController<DaemonService> service = start("pk1");
        waitUntil("notification shown", () -> shadowOf(notifications()).size() == 1);
        // pk1 from the meta-data is sent as pub in the slot request.
        assertEquals("pk1", server.received(SLOT).get(0).query.get("pub"));
        final Notification shown = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Game", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Play it", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        waitUntil("ad statistics logged", () -> logged("ad_request", "ad_send", "ad_receive", "ad_show"));
        assertTrue(store.getLong(LAST_SHOW) >= before);
        final ShadowAlarmManager.ScheduledAlarm alarm = daemonAlarm();
        // The alarm is due exactly one hour after the current elapsed time.
        assertEquals(SystemClock.elapsedRealtime() + HOUR, alarm.getTriggerAtMs());

        // Tapping the notification opens the ad and removes it.
        shown.contentIntent.send();
        // Delivers the intent that the content tap queued, as startId 2.
        run(service, 2);
        shadowOf(Looper.getMainLooper()).idle();
        final Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://shop.example/game", view.getDataString());
        // The tap also cancels the notification.
        assertEquals(0, shadowOf(notifications()).size());
        waitUntil("click logged", () -> logged("user_click"));

        // Seven hours on, the alarm shows another; once dismissed, its tap opens nothing.
        store.putLong(LAST_SHOW, System.currentTimeMillis() - 7 * HOUR);
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
        // fireAlarm sent the alarm's pending intent; this delivers it as startId 3.
        run(service, 3);
        waitUntil("second notification", () -> shadowOf(notifications()).size() == 1);
        final Notification second = shadowOf(notifications()).getAllNotifications().get(0);
        // The dismissal is delivered before the tap, so the later content intent finds nothing to
        // open.
        second.deleteIntent.send();
        run(service, 4);
        second.contentIntent.send();
        run(service, 5);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(0, shadowOf(notifications()).size());

        // An explicit command extra that makes the service stop itself.
        service.withIntent(new Intent(app, DaemonService.class).putExtra("DAEMON_SERVICE_COMMAND", 2000))
                .startCommand(0, 6);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void startWithinSixHoursShowsNothing() throws Exception {
        final long last = System.currentTimeMillis() - 5 * HOUR;
        store.putLong(LAST_SHOW, last);
        start("pk1");
        settle();
        assertTrue(server.received(SLOT).isEmpty());
        assertEquals(0, shadowOf(notifications()).size());
        // Nothing was shown, so LAST_SHOW keeps the backdated value, yet the hourly alarm is still
        // set.
        assertEquals(last, store.getLong(LAST_SHOW));
        assertEquals(SystemClock.elapsedRealtime() + HOUR, daemonAlarm().getTriggerAtMs());
    }

    @Test
    public void missingKeyFetchesNothing() throws Exception {
        start(null);
        settle();
        assertTrue(server.received(SLOT).isEmpty());
        // Without a key, LAST_SHOW stays at its cleared 0 and no service alarm is scheduled.
        assertEquals(0, store.getLong(LAST_SHOW));
        assertNull(daemonAlarm());
    }
}
