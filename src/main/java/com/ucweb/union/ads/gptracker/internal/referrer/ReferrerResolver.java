package com.ucweb.union.ads.gptracker.internal.referrer;

import android.net.Uri;

import com.ucweb.union.ads.gptracker.internal.admaster.model.AdMasterPreloadSettings;
import com.ucweb.union.ads.gptracker.internal.model.campaign.Campaign;
import com.ucweb.union.ads.gptracker.internal.model.campaign.CampaignModel;
import com.ucweb.union.base.debug.Assertions;
import com.ucweb.union.base.debug.Logger;
import com.ucweb.union.base.event.EventBus;
import com.ucweb.union.base.event.events.TargetedEvent;
import com.ucweb.union.base.pattern.Singletons;
import com.ucweb.union.base.thread.SerialExecutor;
import com.ucweb.union.base.util.Strings;
import com.ucweb.union.net.Call;
import com.ucweb.union.net.Callback;
import com.ucweb.union.net.HttpException;
import com.ucweb.union.net.Request;
import com.ucweb.union.net.Response;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * Finds the referrer of each saved campaign: its link is followed through its redirects (HttpCall
 * does not follow them) to the store URL that carries the referrer. A state machine driven by
 * TargetedEvent: LOAD, then NEXT and FOLLOW for each link, then DONE, which posts 101 when every
 * link gave a referrer and 102 otherwise.
 */
public class ReferrerResolver {

    private final int STATE_INIT = 0;
    private final int STATE_LOAD = 1;
    private final int STATE_NEXT = 2;
    private final int STATE_FOLLOW = 3;
    private final int STATE_DONE = 4;
    // Redirects followed for one link at most.
    private final int MAX_HOPS = 10;
    public final EventBus eventBus;
    private final Call networkClient;
    private final Queue<Campaign> pending = new LinkedList<>();
    /**
     * Package name to referrer, as the last run found them; replaced when a run ends.
     */
    private volatile Map<String, String> referrers = new HashMap<>();
    private Map<String, String> found;
    private Campaign current;
    private String nextUrl;
    private int hops;
    private int failures;
    private int nextState;
    // Campaigns to resolve, from the cache or, in a new process, the store.
    private final Runnable loadTask = new Runnable() {
        @Override
        public final void run() {
            final CampaignModel model = Singletons.get(CampaignModel.class);
            List<Campaign> campaigns = model.cache.get();
            if (campaigns.isEmpty()) {
                campaigns = model.store.load();
            }
            final AdMasterPreloadSettings settings = Singletons.get(AdMasterPreloadSettings.class);
            for (final Campaign campaign : campaigns) {
                // Packages whose preload setting is false are skipped.
                if (campaign != null && !Strings.isBlank(campaign.packageName)
                        && !Strings.isBlank(campaign.clickUrl)
                        && settings.getPreferences().getBoolean(campaign.packageName, true)) {
                    pending.add(campaign);
                }
            }
            eventBus.post(new TargetedEvent(ReferrerResolver.this, STATE_NEXT, 0));
        }
    };
    // Each answer either carries the referrer, leads to the next hop, or ends this link (-1).
    private final Callback followCallback = new Callback() {
        @Override
        public void onResponse(Response response) {
            final String location = response.header("Location");
            int state = STATE_NEXT;
            int code = -1;
            if (response.code >= 300 && response.code < 400 && !Strings.isBlank(location)) {
                final String referrer = Uri.parse(location).getQueryParameter("referrer");
                if (!Strings.isBlank(referrer)) {
                    found.put(current.packageName, referrer);
                    code = 0;
                } else if (++hops < MAX_HOPS) {
                    try {
                        // A relative location is taken against the URL asked.
                        nextUrl = new URL(response.request.url, location).toString();
                        state = STATE_FOLLOW;
                        code = 0;
                    } catch (MalformedURLException e) {
                        e.getMessage();
                    }
                }
            }
            eventBus.post(new TargetedEvent(ReferrerResolver.this, state, code));
        }

        @Override
        public void onFailure(Request request, HttpException e) {
            eventBus.post(new TargetedEvent(ReferrerResolver.this, STATE_NEXT, -1));
        }
    };

    public ReferrerResolver(EventBus bus, Call client) {
        eventBus = bus;
        networkClient = client;
    }

    public void onEventMainThread(final TargetedEvent ev) {
        if (!ev.isFor(this)) return;
        nextState = ev.what;
        // 1 means handed to an async task, which posts the next event.
        int code = ev.arg;
        int state;
        do {
            state = nextState;
            nextState = STATE_INIT;
            switch (state) {
                case STATE_LOAD:
                    pending.clear();
                    found = new HashMap<>();
                    failures = 0;
                    SerialExecutor.SERIAL_EXECUTOR.execute(loadTask);
                    code = 1;
                    break;
                case STATE_NEXT:
                    // code is the outcome of the previous link, if any.
                    if (code != 0) failures++;
                    current = pending.poll();
                    if (current == null) {
                        nextState = STATE_DONE;
                    } else {
                        nextUrl = current.clickUrl;
                        hops = 0;
                        nextState = STATE_FOLLOW;
                    }
                    code = 0;
                    break;
                case STATE_FOLLOW:
                    try {
                        networkClient.newCall(Request.builder().url(nextUrl).build()).enqueue(followCallback);
                        code = 1;
                    } catch (IllegalArgumentException e) {
                        // A link that is no URL gives no referrer.
                        nextState = STATE_NEXT;
                        code = -1;
                    }
                    break;
                case STATE_DONE:
                    referrers = found;
                    Logger.log("Referrer", "Resolved[%d] failed[%d]", found.size(), failures);
                    // Unregistered before posting the final result.
                    eventBus.unregister(this);
                    eventBus.post(new ResultEvent(failures == 0 ? 101 : 102));
                    break;
                default:
                    Assertions.check(false, "");
                    break;
            }
        } while (code != 1 && nextState != STATE_INIT);
    }

    /**
     * The referrer found for the package named by the uri's id, or null. clickTime is not used
     * here.
     */
    public String resolve(Uri uri, long clickTime) {
        return referrers.get(uri.getQueryParameter("id"));
    }

    public static final class ResultEvent {

        public final int code;

        ResultEvent(int code) {
            this.code = code;
        }
    }
}
