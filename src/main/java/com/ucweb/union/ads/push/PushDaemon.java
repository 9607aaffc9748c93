/*
 * Runs a background push job that loads one native ad and shows it as a system notification, at
 * most once per six hours, only when a publisher key is set and the network is up. DaemonService
 * commands reach onCommand, which starts a run or handles a click or dismissal of a shown
 * notification. A run is a step machine driven by TargetedEvents that the instance posts to its
 * own EventBus and receives in onEventMainThread. The fetch step suspends the loop, and the ad
 * listener posts the next step back when the load ends. Every run that gets past the publisher-key
 * check ends by recording the time on success and arming an hourly alarm that sends the start
 * command again.
 */
package com.ucweb.union.ads.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build.VERSION_CODES;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.SparseArray;

import com.ucweb.union.ads.AdError;
import com.ucweb.union.ads.AdListener;
import com.ucweb.union.ads.AdRequest;
import com.ucweb.union.ads.AdRequestOption;
import com.ucweb.union.ads.NativeAdAssets;
import com.ucweb.union.ads.UnionAd;
import com.ucweb.union.ads.common.daemon.DaemonJob;
import com.ucweb.union.ads.common.daemon.DaemonService;
import com.ucweb.union.ads.common.statistic.StatsReporter;
import com.ucweb.union.ads.push.model.PushConfigStore;
import com.ucweb.union.ads.push.statistic.PushStatEvent;
import com.ucweb.union.ads.union.NativeAdLoader;
import com.ucweb.union.ads.union.internal.NativeAdData;
import com.ucweb.union.base.annotation.TypeFlag;
import com.ucweb.union.base.app.AppInfo;
import com.ucweb.union.base.component.AlarmTicker;
import com.ucweb.union.base.component.ContextHolder;
import com.ucweb.union.base.debug.Logger;
import com.ucweb.union.base.event.EventBus;
import com.ucweb.union.base.event.EventBusBuilder;
import com.ucweb.union.base.event.events.TargetedEvent;
import com.ucweb.union.base.pattern.Singletons;
import com.ucweb.union.base.util.PackageUtils;
import com.ucweb.union.base.util.Strings;
import com.ucweb.union.base.util.VersionUtils;
import com.ucweb.union.net.android.NetworkUtils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Registers itself on its own EventBus in the constructor, so the step events it posts to itself
 * come back through onEventMainThread.
 */
@TypeFlag
public class PushDaemon extends DaemonJob {

    // Starts at 1: the wake-up alarm's pending intent takes request code 0.
    private static final AtomicInteger nextNotificationId = new AtomicInteger(1);

    /**
     * Private bus used only to move this instance from step to step.
     */
    private final EventBus eventBus;
    /**
     * Publisher key read from the app's manifest meta-data under push_key; when blank, STEP_START
     * finishes at once without setting an alarm, so push never runs again until restarted.
     */
    private final String pubId;
    private final NotificationManager notificationManager;
    /**
     * Maps notification id to the loader whose ad that notification shows, so a click (command
     * 101) can run that loader's clickAd; entries leave on click or dismissal.
     */
    private final SparseArray<NativeAdLoader> activeAds;
    /**
     * Holds -1 for no override; the start command sets it only when arg1 is positive.
     */
    private int smallIconOverride = -1;

    /**
     * Guard that makes start commands no-ops while a run is in progress; only STEP_FINISH clears
     * it.
     */
    private volatile boolean running;
    /**
     * Step to run after the current one; 0 ends the step loop.
     */
    private int nextStep;
    /**
     * Loader for the run in progress, created in STEP_FETCH, read in STEP_NOTIFICATION after the
     * load callback and cleared in STEP_FINISH.
     */
    private NativeAdLoader currentAd;

    public PushDaemon() {
        super();
        pubId = PackageUtils.getMetaDataString(
                AppInfo.getPackageName(), "push_key");
        EventBusBuilder builder = EventBus.builder();
        builder.logExceptions = false;
        eventBus = builder.build();
        // Must happen before any post, or the STEP_START event would have no receiver.
        eventBus.register(this);
        notificationManager = (NotificationManager)
                ContextHolder.getSystemService(Context.NOTIFICATION_SERVICE);
        activeAds = new SparseArray<NativeAdLoader>();
    }

    /////////////////////////////////////////////
    // Daemon lifecycle logic
    /////////////////////////////////////////////
    @Override
    protected final void onCommand(int command, int arg1) {
        switch (command) {
            case 100: // start; arg1 is an optional small icon
                if (!running) {
                    // Notification.Builder needs API 11, so older devices never start a run and
                    // never arm the alarm.
                    if (!VersionUtils.isSdkVersionAtLeast(VERSION_CODES.HONEYCOMB)) {
                        Log.w("Push", "Push is disabled under android api level 11");
                        break;
                    }
                    if (arg1 > 0) {
                        smallIconOverride = arg1;
                    }
                    // Posting rather than calling the step loop directly lets the bus deliver
                    // STEP_START to onEventMainThread; arg 0 is SCHEDULE_SUCCESS, which STEP_START
                    // overwrites anyway.
                    eventBus.post(new TargetedEvent(this, STEP_START, 0));
                }
                break;
            case 101: // notification clicked; arg1 is the notification id
                // The id may already be gone after a dismissal or an earlier click, so the loader
                // is looked up before use; cancel below runs either way.
                if (activeAds.indexOfKey(arg1) >= 0) {
                    activeAds.get(arg1).clickAd();
                    activeAds.delete(arg1);
                }
                notificationManager.cancel(arg1);
                break;
            case 102: // notification dismissed; arg1 is the notification id
                // Drops the loader without click tracking; an unknown id leaves the array
                // unchanged.
                activeAds.delete(arg1);
                break;
        }
    }

    /**
     * Steps run in this order: START, FETCH, then after the asynchronous load NOTIFICATION,
     * SAVE_SCHEDULE_FINISH and FINISH; a failed or skipped run jumps straight to
     * SAVE_SCHEDULE_FINISH.
     */
    private static final int STEP_START = 0x01;
    private static final int STEP_FETCH = 0x02;
    private static final int STEP_NOTIFICATION = 0x03;
    private static final int STEP_SAVE_SCHEDULE_FINISH = 0x04;
    private static final int STEP_FINISH = 0x05;

    /**
     * Runs steps back to back in one call until a step leaves nextStep at 0 or sets
     * SCHEDULE_SUSPEND; event.what picks the first step and event.arg carries the schedule option,
     * so a load callback can resume at NOTIFICATION or SAVE_SCHEDULE_FINISH with its outcome.
     */
    public void onEventMainThread(TargetedEvent event) {
        // Events aimed at other targets are ignored.
        if (event == null || !event.isFor(this)) return;
        nextStep = event.what;
        int scheduleOption = event.arg;
        do {
            int curStep = nextStep;
            // Cleared before each step, so a step that sets no next step ends the loop.
            nextStep = 0;
            switch (curStep) {
                case STEP_START: // Start the daemon instance
                    running = true;
                    long curTimestamp = System.currentTimeMillis();
                    SharedPreferences store = Singletons.get(PushConfigStore.class).getPreferences();
                    // Time of the last successful show, or 0 if an ad was never shown.
                    long lastTimestamp = store.getLong("Key#L^S*T", 0);
                    if (Strings.isBlank(pubId)) {
                        nextStep = STEP_FINISH;
                        scheduleOption = SCHEDULE_SKIP;
                    } else if (lastTimestamp > 0 && Math.abs(curTimestamp - lastTimestamp) < 6 * DateUtils.HOUR_IN_MILLIS) {
                        nextStep = STEP_SAVE_SCHEDULE_FINISH;
                        scheduleOption = SCHEDULE_SKIP;
                    } else if (!NetworkUtils.isConnected(ContextHolder.context)) {
                        nextStep = STEP_SAVE_SCHEDULE_FINISH;
                        scheduleOption = SCHEDULE_SKIP;
                    } else {
                        nextStep = STEP_FETCH;
                        scheduleOption = SCHEDULE_SUCCESS;
                    }
                    break;
                case STEP_FETCH: // Fetch push ad
                    Logger.log("Push", "Start to fetch push ad");
                    // Extra resources are turned off, and NativeAdLoader.loadAd passes that flag
                    // on to its CompositeAdListener.
                    AdRequest request = AdRequest.newBuilder()
                            .pub(pubId)
                            .withOption(AdRequestOption.newNativeBuilder()
                                    .requestExtraResource(false)
                                    .build())
                            .build();
                    currentAd = new NativeAdLoader(ContextHolder.context);
                    currentAd.setAdListener(adListener);
                    currentAd.statisticsListener = statisticsCallback;
                    currentAd.loadAd(request);
                    // SUSPEND ends the loop here; adListener later posts NOTIFICATION or
                    // SAVE_SCHEDULE_FINISH to resume.
                    scheduleOption = SCHEDULE_SUSPEND;
                    break;
                case STEP_NOTIFICATION: // Show push ad
                    // deliverNextAd has set adData before onAdLoaded fires, so it holds the ad to
                    // show.
                    NativeAdData data = currentAd.adData;
                    // The static counter keeps ids unique across instances in the process, and the
                    // id doubles as the request code, which gives each notification its own
                    // pending intents.
                    int notificationId = nextNotificationId.getAndIncrement();
                    // The NativeAdLoader will be managed by notification lifecycle
                    activeAds.put(notificationId, currentAd);

                    Notification.Builder builder = new Notification.Builder(ContextHolder.context);
                    builder.setContentTitle(data.appName);
                    builder.setContentText(data.description);
                    builder.setTicker(data.description);
                    // setPriority only exists from API 16.
                    if (VersionUtils.isSdkVersionAtLeast(VERSION_CODES.JELLY_BEAN)) {
                        builder.setPriority(Notification.PRIORITY_DEFAULT);
                    }
                    builder.setOngoing(false);
                    // Leave it to system to determine the sound and light effect
                    builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
                    // Setup the small icon
                    int smallIcon = smallIconOverride > 0 ? smallIconOverride : -1;
                    // Icon choice falls back from the start-command override to the app icon and
                    // then to the system default.
                    if (smallIcon <= 0) {
                        ApplicationInfo appInfo = ContextHolder.context.getApplicationInfo();
                        if (appInfo != null && appInfo.icon > 0) {
                            smallIcon = appInfo.icon;
                        } else {
                            // system drawable used when the app has no icon
                            smallIcon = android.R.drawable.sym_def_app_icon;
                        }
                    }
                    builder.setSmallIcon(smallIcon);

                    // Only a BitmapDrawable becomes the large icon; other drawable types leave it
                    // unset.
                    NativeAdAssets.Image largeIcon = data.icon;
                    if (largeIcon != null) {
                        android.graphics.drawable.Drawable drawable = largeIcon.getDrawable();
                        if (drawable != null && drawable instanceof BitmapDrawable) {
                            builder.setLargeIcon(((BitmapDrawable) drawable).getBitmap());
                        }
                    }

                    // A tap sends command 101 with the notification id back through DaemonService
                    // to onCommand.
                    Intent onIntent = new Intent(ContextHolder.context, DaemonService.class);
                    onIntent.putExtra("DAEMON_CLASS_NAME", PushDaemon.class.getName());
                    onIntent.putExtra("DAEMON_DAEMON_COMMAND_ARG", notificationId);
                    onIntent.putExtra("DAEMON_SERVICE_COMMAND", 2001);
                    onIntent.putExtra("DAEMON_DAEMON_COMMAND", 101);
                    // FLAG_ONE_SHOT lets the tap intent fire once; FLAG_UPDATE_CURRENT makes an
                    // existing matching intent take these extras.
                    PendingIntent pendingIntent = PendingIntent.getService(
                            ContextHolder.context,
                            notificationId,
                            onIntent,
                            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.setContentIntent(pendingIntent);

                    // A dismissal sends command 102, which drops the loader without click
                    // tracking.
                    Intent ignoreIntent = new Intent(ContextHolder.context, DaemonService.class);
                    ignoreIntent.putExtra("DAEMON_CLASS_NAME", PushDaemon.class.getName());
                    ignoreIntent.putExtra("DAEMON_DAEMON_COMMAND_ARG", notificationId);
                    ignoreIntent.putExtra("DAEMON_SERVICE_COMMAND", 2001);
                    ignoreIntent.putExtra("DAEMON_DAEMON_COMMAND", 102);
                    pendingIntent = PendingIntent.getService(
                            ContextHolder.context,
                            notificationId,
                            ignoreIntent,
                            0);
                    builder.setDeleteIntent(pendingIntent);

                    Notification notification;

                    // build() exists from API 16; older versions use getNotification.
                    if (VersionUtils.isSdkVersionAtLeast(VERSION_CODES.JELLY_BEAN)) {
                        notification = builder.build();
                    } else {
                        notification = builder.getNotification();
                    }
                    notificationManager.notify(notificationId, notification);
                    // Fires onAdOpened, which reports the show statistic, and renders the ad's
                    // impression beacons.
                    currentAd.openAd();
                    Logger.log("Push", "Show push ad notification[%d]", notificationId);
                    // Success makes the next step save the show time.
                    nextStep = STEP_SAVE_SCHEDULE_FINISH;
                    scheduleOption = SCHEDULE_SUCCESS;
                    break;
                case STEP_SAVE_SCHEDULE_FINISH:
                    PushConfigStore configStore = Singletons.get(PushConfigStore.class);
                    // Only success writes the time; after a failure or skip, an alarm an hour
                    // later fetches again because the stored time is unchanged.
                    switch (scheduleOption) {
                        case SCHEDULE_SUCCESS:
                            configStore.putLong("Key#L^S*T", System.currentTimeMillis());
                            break;
                        case SCHEDULE_FAIL:
                        case SCHEDULE_SKIP:
                        case SCHEDULE_SUSPEND:
                        default:
                            break;
                    }

                    Intent awakeIntent = new Intent(ContextHolder.context, DaemonService.class);
                    awakeIntent.putExtra("DAEMON_CLASS_NAME", PushDaemon.class.getName());
                    awakeIntent.putExtra("DAEMON_SERVICE_COMMAND", 2001);
                    awakeIntent.putExtra("DAEMON_DAEMON_COMMAND", 100);
                    // Uses request code 0, which is why notification ids start at 1;
                    // FLAG_UPDATE_CURRENT reuses the same wake intent on every run, and each run
                    // passes one hour to AlarmTicker.
                    AlarmTicker.schedule(DateUtils.HOUR_IN_MILLIS, PendingIntent
                            .getService(ContextHolder.context, 0, awakeIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                    nextStep = STEP_FINISH;
                    break;
                case STEP_FINISH:
                    // Clearing running lets the next start command begin a new run.
                    running = false;
                    currentAd = null;
                    break;
                case 0:
                default:
                    break;
            }
        } while (scheduleOption != SCHEDULE_SUSPEND && nextStep != 0);
    }

    /**
     * SUCCESS makes SAVE_SCHEDULE_FINISH store the time; SUSPEND stops the step loop; SKIP and
     * FAIL only arm the alarm.
     */
    private static final int SCHEDULE_SUCCESS = 0x00;
    private static final int SCHEDULE_SUSPEND = 0x01;
    private static final int SCHEDULE_SKIP = 0x02;
    private static final int SCHEDULE_FAIL = -1;

    /////////////////////////////////////////////
    // Ad callbacks
    /////////////////////////////////////////////
    private final AdListener adListener = new AdListener () {

        @Override
        public final void onAdLoaded(UnionAd sender) {
            postLoadResult(true);
        }

        @Override
        public final void onAdClosed(UnionAd sender) {
        }

        @Override
        public final void onAdOpened(UnionAd sender) {
        }

        @Override
        public final void onAdClicked(UnionAd sender) {
        }

        @Override
        public final void onAdError(UnionAd sender, AdError error) {
            postLoadResult(false);
        }

        // A successful load resumes at NOTIFICATION with SUCCESS; a failed one goes to
        // SAVE_SCHEDULE_FINISH with FAIL, so the alarm is still set but no time is stored.
        private void postLoadResult(boolean success) {
            eventBus.post(new TargetedEvent(PushDaemon.this, success ? STEP_NOTIFICATION : STEP_SAVE_SCHEDULE_FINISH, success ? SCHEDULE_SUCCESS : SCHEDULE_FAIL));
        }
    };

    private final NativeAdLoader.AdStatisticsListener statisticsCallback
            = new NativeAdLoader.AdStatisticsListener() {

        @Override
        public final void onRequest(String adId) {
            StatsReporter.report(new PushStatEvent("ad_request", adId));
        }

        @Override
        public final void onSend(String adId) {
            StatsReporter.report(new PushStatEvent("ad_send", adId));
        }

        @Override
        public final void onReceive(String adId) {
            StatsReporter.report(new PushStatEvent("ad_receive", adId));
        }

        @Override
        public final void onShow(String adId) {
            StatsReporter.report(new PushStatEvent("ad_show", adId));
        }

        @Override
        public final void onClick(String adId) {
            // Only the click event is marked enabled and carries the current network type.
            PushStatEvent statEvent = new PushStatEvent("user_click", adId);
            statEvent.enabled = true;
            statEvent.putField("net_state", NetworkUtils.getNetworkType(ContextHolder.context));
            StatsReporter.report(statEvent);
        }

    };

}
