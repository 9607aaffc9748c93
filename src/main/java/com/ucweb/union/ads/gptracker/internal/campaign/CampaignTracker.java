/*
 * Runs the campaign refresh as steps dispatched through the event bus: each TargetedEvent aimed at
 * this tracker names the next step in what and a result code in arg. The update check runs on the
 * serial executor and the fetch runs on the network client; both report back by posting a new
 * event. SAVE_TIME and DONE run straight through in one onEventMainThread loop. A successful fetch
 * replaces the campaigns in CampaignModel's cache and store, and DONE unregisters the tracker and
 * posts a CampaignStateEvent.
 */
package com.ucweb.union.ads.gptracker.internal.campaign;

import com.ucweb.union.ads.gptracker.internal.model.campaign.Campaign;
import com.ucweb.union.ads.gptracker.internal.model.campaign.CampaignModel;
import com.ucweb.union.ads.gptracker.internal.model.campaign.PendingCampaignStore;
import com.ucweb.union.base.app.AppInfo;
import com.ucweb.union.base.debug.Assertions;
import com.ucweb.union.base.debug.Logger;
import com.ucweb.union.base.event.EventBus;
import com.ucweb.union.base.event.events.TargetedEvent;
import com.ucweb.union.base.pattern.Singletons;
import com.ucweb.union.base.thread.SerialExecutor;
import com.ucweb.union.net.Call;
import com.ucweb.union.net.HttpException;
import com.ucweb.union.net.Request;
import com.ucweb.union.net.TypedCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * A state machine driven by TargetedEvent: CHECK_UPDATE, then FETCH and SAVE_TIME when stale,
 * then DONE. DONE posts 101 on success and 102 otherwise.
 */
public class CampaignTracker {

    private static final String TAG = CampaignTracker.class.getSimpleName();
    /**
     * Used both to receive this tracker's own step events and to post the final
     * CampaignStateEvent.
     */
    public final EventBus eventBus;
    // 状态常量
    private final int STATE_INIT = 0;
    private final int STATE_CHECK_UPDATE = 1;
    private final int STATE_FETCH = 2;
    private final int STATE_SAVE_TIME = 3;
    private final int STATE_DONE = 4;
    private final Call networkClient;
    /**
     * Must hold a builder with a pubKey before the FETCH step runs.
     */
    public CampaignUrlBuilder urlBuilder;
    /**
     * Step queued within the current onEventMainThread loop. It is reset to STATE_INIT (0) before
     * each step, so the loop ends unless that step sets a follow-up.
     */
    private int nextState;
    // 检查缓存过期任务
    private final Runnable checkUpdateTask = new Runnable() {
        @Override
        public final void run() {
            final int state;
            // The data counts as stale when the stored update time is more than an hour away in
            // either direction. For example, an update 90 minutes ago gives 5,400,000 > 3,600,000
            // and triggers a fetch.
            boolean update = Math.abs(
                    System.currentTimeMillis()
                            - Singletons.get(PendingCampaignStore.class).getLong(
                            "pref#GP^Tracker%Last_update_time")) > 3600000L;
            if (update) {
                // 需要更新则清理缓存数据
                final CampaignModel model = Singletons.get(CampaignModel.class);
                AppInfo.getContext();
                // Both caches are emptied before fetching, so a failed fetch leaves no campaigns.
                model.cache.clear();
                model.store.clear();
                state = STATE_FETCH;
            } else {
                state = STATE_DONE;
            }
            eventBus.post(new TargetedEvent(CampaignTracker.this, state, 0));
        }
    };
    // 网络请求回调
    private final TypedCallback<CampaignResponse> fetchCallback =
            new TypedCallback<CampaignResponse>(CampaignResponse.class) {

                @Override
                public final void onSuccess(CampaignResponse response) {
                    onResponse(response);
                }

                @Override
                public final void onFailure(Request request, HttpException error) {
                    onResponse((CampaignResponse) null);
                }

                private void onResponse(CampaignResponse response) {
                    // 校验响应数据
                    boolean valid = response != null
                            && response.root != null
                            && response.root.optInt("retcode", 0) == 200;
                    if (valid) {
                        final List<Campaign> campaigns = new ArrayList<>();
                        while (true) {
                            // 首次遍历时取出活动列表
                            if (response.campaigns == null && response.root != null) {
                                response.index = 0;
                                response.campaigns = response.root.optJSONArray("campaigns");
                            }
                            // A missing "campaigns" array gives an empty list, which is still
                            // saved.
                            if (response.campaigns == null || response.index >= response.campaigns.length()) {
                                break;
                            }
                            // A null result from nextCampaign is added to the list as is.
                            final Campaign campaign = response.nextCampaign();
                            campaigns.add(campaign);
                        }
                        final CampaignModel model = Singletons.get(CampaignModel.class);
                        AppInfo.getContext();
                        model.cache.save(campaigns);
                        model.store.save(campaigns);
                    }
                    // 回调处理结果
                    final int code = valid ? 0 : -1;
                    final int state = valid ? STATE_SAVE_TIME : STATE_DONE;
                    // This count is only logged: -3 for an invalid reply, otherwise the server's
                    // "count", or -1 when that field is absent.
                    final int count = !valid ? -3 : null == response.root ? -2 : response.root
                            .optInt("count", -1);
                    Logger.log("Campaign", "Fetch campaign[count:%d] complete[%d], " +
                            "next[%d]", count, code, state);
                    // Valid replies continue to SAVE_TIME with code 0; anything else jumps to DONE
                    // with -1.
                    eventBus.post(new TargetedEvent(CampaignTracker.this, state, code));
                }
            };

    public CampaignTracker(EventBus bus, Call client) {
        eventBus = bus;
        networkClient = client;
    }

    /**
     * 事件监听相应
     *
     * @param ev 事件
     */
    public void onEventMainThread(final TargetedEvent ev) {
        // Events aimed at other targets are ignored.
        if (!ev.isFor(this)) return;
        // 执行任务
        nextState = ev.what;
        // 结果码；值为1时表示已交给异步任务，本轮结束
        int code = ev.arg;
        int state;
        // Synchronous steps run back to back until a step hands work off (code 1) or sets no
        // follow-up. For example, event (SAVE_TIME, 0) stores the time and sets DONE, and DONE
        // posts 101 before the loop exits.
        do {
            state = nextState;
            nextState = STATE_INIT;
            switch (state) {
                case STATE_CHECK_UPDATE:
                    SerialExecutor.SERIAL_EXECUTOR.execute(checkUpdateTask);
                    code = 1;
                    break;
                case STATE_FETCH:
                    final Request request = Request.builder().url(urlBuilder.buildUrl()).build();
                    Logger.log("Campaign", "Fetch campaign[%s]", request.url.toString());
                    networkClient.newCall(request).enqueue(fetchCallback);
                    code = 1;
                    break;
                case STATE_SAVE_TIME:
                    // The time is stored only after success, so a failed fetch is retried at the
                    // next check.
                    if (code == 0) {
                        Singletons.get(PendingCampaignStore.class).putLong(
                                "pref#GP^Tracker%Last_update_time",
                                System.currentTimeMillis());
                    }
                    nextState = STATE_DONE;
                    break;
                case STATE_DONE:
                    eventBus.unregister(this);
                    // Code 0 gives 101, which also covers the no-update path because its event
                    // carries 0; the fetch failure code -1 gives 102.
                    final CampaignStateEvent e = new CampaignStateEvent(code == 0 ? 101 : 102);
                    eventBus.post(e);
                    break;
                default:
                    // STATE_INIT or any unknown step fails the assertion.
                    Assertions.check(false, "");
                    break;
            }
        } while (code != 1 && nextState != STATE_INIT);
    }

    /**
     * 事件Protocol
     */
    public static final class CampaignStateEvent {

        public final int resultCode;

        protected CampaignStateEvent(int code) {
            resultCode = code;
        }

    }
}
