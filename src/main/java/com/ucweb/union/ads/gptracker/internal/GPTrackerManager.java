/*
 * Runs the periodic campaign refresh as a step machine on its own event bus. fetchCampaign posts
 * step 1, and runStep runs synchronous steps one after another. Each asynchronous step waits for a
 * result event from the uploader, CampaignTracker or ReferrerResolver; the matching handler then
 * sets the next step and resumes the loop. The normal path is: look up the key, upload the
 * publisher key, update the campaign, optionally resolve referrers, then step 5. Step 5 clears the
 * run and schedules the next fetch one hour later. state, publisherKey and running are shared
 * between the loop and the handlers.
 */
package com.ucweb.union.ads.gptracker.internal;

import android.content.Intent;

import com.ucweb.union.ads.common.admaster.AdmasterUploader;
import com.ucweb.union.ads.gptracker.internal.admaster.AdMasterGpTracker;
import com.ucweb.union.ads.gptracker.internal.admaster.model.AdMasterGpSettings;
import com.ucweb.union.ads.gptracker.internal.campaign.CampaignTracker;
import com.ucweb.union.ads.gptracker.internal.campaign.CampaignUrlBuilder;
import com.ucweb.union.ads.gptracker.internal.referrer.ReferrerResolver;
import com.ucweb.union.base.app.AppInfo;
import com.ucweb.union.base.component.AlarmTicker;
import com.ucweb.union.base.debug.Assertions;
import com.ucweb.union.base.debug.Logger;
import com.ucweb.union.base.event.EventBus;
import com.ucweb.union.base.event.EventBusBuilder;
import com.ucweb.union.base.event.events.TargetedEvent;
import com.ucweb.union.base.pattern.Singletons;
import com.ucweb.union.base.util.PackageUtils;
import com.ucweb.union.base.util.Strings;
import com.ucweb.union.net.Call;

import java.util.ArrayDeque;
import java.util.Deque;

public class GPTrackerManager {
    private static final String LOG_TAG = GPTrackerManager.class.getSimpleName();
    private final CampaignTracker campaignManager;
    public final ReferrerResolver referrerManager;
    /**
     * Holds the last five URLs produced by GPTrackerSdk.resolve, oldest first; resolve enforces
     * the bound.
     */
    public final Deque<String> recentUrls = new ArrayDeque<>(5);
    private final EventBus eventBus;
    private final Call netClient;
    /**
     * Fires one hour after step 5 and restarts the cycle through the singleton.
     */
    private final AlarmTicker.AbstractAlarmReceiver fetchAlarm = new AlarmTicker.AbstractAlarmReceiver("GPTrackerManager.AlarmFetchCampaignTick") {
        @Override
        protected final void onAlarm() {
            GPTrackerManager.getInstance().fetchCampaign();
        }
    };
    private String publisherKey;
    /**
     * The next step to run. A value of 0 means no step is pending, which is how the loop and the
     * handlers tell that a wait is in progress or the run is over.
     */
    private int state;
    /**
     * Set from step 1 until step 5, so calls to fetchCampaign during a run are ignored.
     */
    private volatile boolean running;

    private static GPTrackerManager instance;

    /**
     * Created lazily on first use; GPTrackerSdk, the lifecycle listener and the alarm all reach
     * the same instance here.
     */
    public static GPTrackerManager getInstance() {
        if (instance == null) {
            instance = new GPTrackerManager();
        }
        return instance;
    }

    private GPTrackerManager() {
        EventBusBuilder builder = EventBus.builder();
        builder.logMissingSubscribers = false;
        this.eventBus = builder.build();
        // This bus is also handed to CampaignTracker and ReferrerResolver, which is how their
        // result events reach the handlers below.
        this.eventBus.register(this);
        this.netClient = new Call();
        this.campaignManager = new CampaignTracker(this.eventBus, this.netClient);
        this.referrerManager = new ReferrerResolver(this.eventBus, this.netClient);
    }

    public final void fetchCampaign() {
        if (!this.running) {
            // what 1 with arg 0 starts at step 1 with a neutral result; the TargetedEvent handler
            // turns this into a runStep call.
            this.eventBus.post(new TargetedEvent(this, 1, 0));
        }
    }

    // Runs the pending steps until one waits for an event (result 1) or no step is left.
    private int runStep(int result) {
        do {
            int step = this.state;
            // state is cleared before each step, so a step that sets no successor ends the loop. A
            // step that waits leaves 0 behind and is resumed when a handler sets state.
            this.state = 0;
            switch (step) {
                case 1: {
                    this.running = true;
                    this.publisherKey = PackageUtils.getMetaDataString(AppInfo.getPackageName(), "gp_tracker_key");
                    boolean hasKey = !Strings.isBlank(this.publisherKey);
                    // Without a key, the run goes straight to step 5 in the same loop, because
                    // result -1 is not a wait.
                    this.state = hasKey ? 2 : 5;
                    result = hasKey ? 0 : -1;
                    break;
                }
                case 2: {
                    AdmasterUploader uploader = Singletons.get(AdmasterUploader.class);
                    uploader.eventBus.register(this);
                    uploader.enqueue(new AdMasterGpTracker(this.publisherKey));
                    // Waits for AdmasterUploader.Result; the matching handler continues at step 3
                    // on success or step 5 on failure.
                    result = 1;
                    break;
                }
                case 3: {
                    AdMasterGpSettings adMasterConfig = Singletons.get(AdMasterGpSettings.class);
                    if (!adMasterConfig.isActive()) {
                        this.state = 5;
                        // Result 2 is not a wait, so the loop continues straight into step 5.
                        result = 2;
                    } else {
                        boolean shouldPreload = adMasterConfig.getPreferences().getBoolean("AMGTGD^preload", false);
                        String pubKey = this.publisherKey;
                        CampaignUrlBuilder campaignBuilder = new CampaignUrlBuilder();
                        if (!Strings.isBlank(pubKey)) {
                            if (Strings.isBlank(pubKey)) {
                                throw new IllegalArgumentException("pub_key should not be empty");
                            }
                            campaignBuilder.pubKey = pubKey.trim();
                        }
                        CampaignTracker tracker = this.campaignManager;
                        // The tracker is started only if it is not already registered. Otherwise
                        // the manager just waits for the tracker's next state event.
                        if (!tracker.eventBus.isRegistered(tracker)) {
                            tracker.urlBuilder = campaignBuilder;
                            tracker.eventBus.register(tracker);
                            tracker.eventBus.post(new TargetedEvent(tracker, 1, 0));
                        }
                        // The preload flag decides whether referrer resolution follows the
                        // campaign update.
                        this.state = shouldPreload ? 4 : 5;
                        Logger.log("GPTracker", "Update campaign[%s] preload[%b] next[%d]", this.publisherKey, shouldPreload, this.state);
                        result = 1;
                    }
                    break;
                }
                case 4: {
                    // result here is the campaign outcome passed in by its handler, and it is 0
                    // only for result code 101.
                    if (result != 0) {
                        this.state = 5;
                    } else {
                        ReferrerResolver referrerResolver = this.referrerManager;
                        if (!referrerResolver.eventBus.isRegistered(referrerResolver)) {
                            referrerResolver.eventBus.register(referrerResolver);
                            referrerResolver.eventBus.post(new TargetedEvent(referrerResolver, 1, 0));
                        }
                        Logger.log("GPTracker", "Resolve all campaigns");
                        result = 1;
                    }
                    break;
                }
                case 5: {
                    this.running = false;
                    this.publisherKey = null;
                    Intent intent = new Intent();
                    intent.setAction("GPTrackerManager.AlarmFetchCampaignTick");
                    // 3600000 ms is one hour. state stays 0, so the loop ends here.
                    AlarmTicker.schedule(3600000L, intent, this.fetchAlarm);
                    break;
                }
                default:
                    // The step is unknown. state is already 0, so the loop stops after the
                    // assertion.
                    Assertions.check(false, "");
                    break;
            }
        } while (result != 1 && this.state != 0);
        return result;
    }

    public void onEventMainThread(TargetedEvent event) {
        // Only events aimed at this manager are handled: what becomes the step and arg becomes the
        // starting result.
        if (event.isFor(this)) {
            this.state = event.what;
            runStep(event.arg);
        }
    }

    public void onEventMainThread(AdmasterUploader.Result uploadResult) {
        if (!Strings.isBlank(this.publisherKey)) {
            // Results for other ad ids are ignored and leave the subscription in place. Code 1000
            // counts as success.
            if (this.publisherKey.equals(uploadResult.adId)) {
                Singletons.get(AdmasterUploader.class).eventBus.unregister(this);
                boolean success = uploadResult.code == 1000;
                this.state = success ? 3 : 5;
                runStep(success ? 0 : -1);
            }
        }
    }

    public void onEventMainThread(CampaignTracker.CampaignStateEvent campaignResult) {
        int result;
        if (campaignResult.resultCode == 101) {
            result = 0;
        } else {
            result = -1;
        }
        // With no step pending, the event cannot resume anything, so it forces step 5 with a
        // failure result and the alarm is rescheduled. In the normal case, state 4 with code 101
        // runs step 4 with result 0 and starts the resolver. Any other code runs step 4 with -1,
        // which moves on to step 5.
        if (this.state == 0) {
            this.state = 5;
            result = -1;
        }
        runStep(result);
    }

    public void onEventMainThread(ReferrerResolver.ResultEvent resolveResult) {
        int result;
        if (resolveResult.code == 101) {
            result = 0;
        } else {
            result = -1;
        }
        // The outcome does not change the path: step 5 runs either way and finishes the cycle.
        this.state = 5;
        runStep(result);
    }
}
