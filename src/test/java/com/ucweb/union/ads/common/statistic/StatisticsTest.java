package com.ucweb.union.ads.common.statistic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;

import com.ucweb.union.ads.UnionAdsSdk;
import com.ucweb.union.ads.common.statistic.impl.ClientLogStatistic;
import com.ucweb.union.ads.common.statistic.impl.EventStatistic;
import com.ucweb.union.ads.common.statistic.model.SizeLimitedCache;
import com.ucweb.union.ads.common.statistic.model.SmdCache;
import com.ucweb.union.ads.mediation.statistics.MediationStatistics;
import com.ucweb.union.base.app.AppBootstrap;
import com.ucweb.union.base.component.ContextHolder;
import com.ucweb.union.base.pattern.Singletons;
import com.ucweb.union.base.util.FileUtils;
import com.ucweb.union.data.DataEvent;
import com.ucweb.union.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        ContextHolder.context = RuntimeEnvironment.getApplication();
        server = StubServer.start();
        server.reset();
        if (!AppBootstrap.getInstance().isReady()) {
            UnionAdsSdk.start(RuntimeEnvironment.getApplication());
        }
    }

    /**
     * Robolectric drops the main looper's queue after each test: lets the steps still in flight
     * (an upload ending) run first, so the next test does not find the uploader stuck.
     */
    @After
    public void settle() throws Exception {
        for (int quiet = 0, i = 0; quiet < 10 && i < 500; i++) {
            quiet = shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Idles the main looper until the condition holds, for at most 20 s. */
    private static void waitUntil(final String what, final BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /**
     * Fires the one-minute write tick. The cache registers its tick receiver on every -102, and
     * Robolectric delivers once per registration, throwing on the repeat that Android drops.
     */
    private static void fireWriteTick() throws Exception {
        final AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        waitUntil("write tick armed", () -> shadowOf(am).peekNextScheduledAlarm() != null);
        shadowOf(am).fireAlarm(shadowOf(am).peekNextScheduledAlarm());
        for (int i = 0; i < 5; i++) {
            try {
                shadowOf(Looper.getMainLooper()).idle();
                return;
            } catch (IllegalArgumentException repeat) {
                assertTrue(repeat.getMessage().startsWith("Receiver not registered"));
            }
        }
    }

    private static File[] files(final String dir, final String prefix) {
        final File[] files = new File(FileUtils.getFilesDirPath(), dir).listFiles((d, n) -> n.startsWith(prefix));
        return files == null ? new File[0] : files;
    }

    @Test
    public void immediateEventReachesClientLog() throws Exception {
        MediationStatistics.reportEvent("ad_send", "pub42", "union");
        MediationStatistics.reportError("ad_error", "pub42", "union", 7);
        // The first line of a key is written, then waits for the one-minute write tick.
        fireWriteTick();
        waitUntil("client log posted", () -> server.received("/log/client.log").size() > 0);
        final String body = server.received("/log/client.log").get(0).bodyText();
        assertTrue(body, body.contains("ev_ac=ad_send`pub=pub42`") && body.contains("log_id="));
        waitUntil("stash emptied", () -> files("stash", "ECBMD").length == 0);
    }

    /** A model of its own name and block size. */
    static final class Model extends SizeLimitedCache {
        Model(final String name, final int blockSize) {
            super(name, blockSize);
        }
    }

    private static final long HOUR = 3600000L;

    /** Registers a model under its name and reports it removed, as the writer does after a roll. */
    private static Model removed(final String name, final int blockSize, final long lastUpload) {
        final Model model = new Model(name, blockSize);
        Singletons.get(StatisticManager.class).register(name, model, "k", ClientLogStatistic.class);
        Singletons.get(SmdCache.class).putLong(name, lastUpload);
        model.getEventBus().post(new DataEvent(model, -101, null));
        return model;
    }

    private static long lastUpload(final String key) {
        return Singletons.get(SmdCache.class).getLong(key);
    }

    @Test
    public void blockSizeDecidesUpload() throws Exception {
        final long now = System.currentTimeMillis();
        // Refused ones first: a wrongly started upload would end before the later ones.
        removed("P2048a", 2048, now - 2 * HOUR);
        removed("P4096a", 4096, now - HOUR / 2);
        removed("P1024", 1024, now - 1000);
        removed("P2048b", 2048, now - 25 * HOUR);
        removed("P4096b", 4096, now - 2 * HOUR);
        waitUntil("uploads run", () -> lastUpload("P1024") >= now
                && lastUpload("P2048b") >= now && lastUpload("P4096b") >= now);
        assertEquals(now - 2 * HOUR, lastUpload("P2048a"));
        assertEquals(now - HOUR / 2, lastUpload("P4096a"));
    }

    @Test
    public void failedUploadKeepsFiles() throws Exception {
        final File stash = new File(FileUtils.getFilesDirPath(), "stash");
        stash.mkdirs();
        final File file = new File(stash, "F1024-1-1");
        Files.write(file.toPath(), "lt=ev`ev_ac=kept\n".getBytes("UTF-8"));
        server.failures.put("/log/client.log", 500);
        final Model model = removed("F1024", 1024, 0);
        waitUntil("failed run ended", () -> lastUpload("F1024") > 0);
        assertEquals(1, server.received("/log/client.log").size());
        assertTrue(file.exists());

        server.failures.clear();
        model.getEventBus().post(new DataEvent(model, -101, null));
        waitUntil("file uploaded", () -> !file.exists());
        assertEquals("lt=ev`ev_ac=kept\n", server.received("/log/client.log").get(1).bodyText());
    }

    @Test
    public void fileRollsIntoStashAtSizeLimit() throws Exception {
        // Uploads fail, so the rolled file stays in the stash to be seen.
        server.failures.put("/log/client.log", 500);
        StatsReporter.report(new EventStatistic("push", "ad_show", "2.1.4", "122"));
        waitUntil("line written", () -> files("work", "ECBPD").length == 1 && files("work", "ECBPD")[0].length() > 0);
        assertTrue(files("work", "ECBPD")[0].length() < 512);
        assertEquals(0, files("stash", "ECBPD").length);

        for (int i = 0; i < 3; i++) {
            StatsReporter.report(new EventStatistic("push", "ad_show", "2.1.4", "122"));
        }
        waitUntil("file rolled", () -> files("stash", "ECBPD").length == 1);
        assertTrue(files("stash", "ECBPD")[0].length() > 512);
        waitUntil("upload tried", () -> server.received("/log/client.log").size() == 1);
    }
}
