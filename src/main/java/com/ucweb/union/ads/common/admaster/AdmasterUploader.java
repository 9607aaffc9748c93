/*
 * Sends tracking requests for queued AdmasterTask items, skipping a task whose track key was
 * tracked within its cached duration. enqueue starts a step machine in onEventMainThread that
 * validates the head task, issues its request and completes it; the network callback re-enters the
 * machine with the outcome. Times and durations persist in AdmasterTimeStore under "tm_" and
 * "eetm_" plus the track key, and each completed task posts a Result with its ad id on the same
 * bus.
 */
package com.ucweb.union.ads.common.admaster;

import com.ucweb.union.ads.common.admaster.model.AdmasterTimeStore;
import com.ucweb.union.base.event.EventBus;
import com.ucweb.union.base.event.events.TargetedEvent;
import com.ucweb.union.base.pattern.Singletons;
import com.ucweb.union.base.util.Strings;
import com.ucweb.union.net.Call;
import com.ucweb.union.net.Callback;
import com.ucweb.union.net.HttpException;
import com.ucweb.union.net.Request;
import com.ucweb.union.net.Response;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Runs AdmasterTask items one at a time in FIFO order. Each step is a TargetedEvent posted
 * to this uploader's own bus.
 */
public class AdmasterUploader {
    /**
     * Posted on eventBus for each completed task: code 1000 when tracked or skipped as recent,
     * 1001 on any failure.
     */
    public static class Result {

        public final String adId;

        public final int code;

        public Result(String adId, int code) {
            this.adId = adId;
            this.code = code;
        }
    }

    private static final int STEP_INIT = 1;
    private static final int STEP_VALIDATE_TASK = 2;
    private static final int STEP_CREATE_REQUEST = 3;
    private static final int STEP_COMPLETE_TASK = 4;

    private static final int RESULT_FAILURE = -1;
    private static final int RESULT_SUCCESS = 0;
    // Waiting for the network response.
    private static final int RESULT_DEFER = 1;
    // Tracked recently, no request needed.
    private static final int RESULT_CACHED = 2;

    public final EventBus eventBus;

    private final Call netClient;
    private final Queue<AdmasterTask> taskQueue;
    /**
     * Step to run next in the loop; zero means this pass has nothing more to run.
     */
    private int step;
    /**
     * Set true by STEP_INIT and false when the queue drains; enqueue posts STEP_INIT only while it
     * reads false.
     */
    private volatile boolean running;

    protected AdmasterUploader() {
        this(EventBus.builder().build(), new Call());
    }

    private AdmasterUploader(EventBus eventBus, Call netClient) {
        this.eventBus = eventBus;
        // Registers itself so its own TargetedEvents reach onEventMainThread.
        this.eventBus.register(this);

        this.netClient = netClient;
        this.taskQueue = new LinkedList<>();
    }

    /**
     * A task stays at the queue head, read with peek, until STEP_COMPLETE_TASK polls it, so the
     * network callbacks peek the task whose request they answer.
     */
    public final void enqueue(AdmasterTask task) {
        taskQueue.add(task);
        if(running) {
            return;
        }
        eventBus.post(new TargetedEvent(this, STEP_INIT, RESULT_SUCCESS));
    }

    public void onEventMainThread(TargetedEvent event) {
        if (!event.isFor(this)) {
            return;
        }

        int action;
        step = event.what;
        int result = event.arg;
        // Steps run back to back in one call until a step leaves step at zero or a request is in
        // flight (RESULT_DEFER); the callback then posts STEP_COMPLETE_TASK to resume.
        do {
            action = step;
            step = 0;

            switch (action) {
                case STEP_INIT: {
                    running = true;
                    step = STEP_VALIDATE_TASK;
                    result = RESULT_SUCCESS;

                    break;
                }
                case STEP_VALIDATE_TASK: {
                    AdmasterTask task = taskQueue.peek();
                    if (task == null || Strings.isBlank(task.getAdId())) {
                        result = RESULT_FAILURE;
                        step = STEP_COMPLETE_TASK;
                    } else {
                        AdmasterTimeStore store = Singletons.get(AdmasterTimeStore.class);

                        long duration = store.getLong("eetm_" + task.getTrackKey());
                        long lastTime = store.getLong("tm_" + task.getTrackKey());
                        boolean trackable = lastTime <= 0
                                || Math.abs(System.currentTimeMillis() - lastTime) > duration;

                        // With duration 60000 and the last track 10000 ms ago, the task completes
                        // as RESULT_CACHED without a request; Math.abs makes a clock set back
                        // still count as elapsed time.
                        step = trackable ? STEP_CREATE_REQUEST : STEP_COMPLETE_TASK;
                        result = trackable ? RESULT_SUCCESS : RESULT_CACHED;
                    }

                    break;
                }
                case STEP_CREATE_REQUEST: {
                    AdmasterTask task = taskQueue.peek();
                    Request request = task.createRequest();
                    // A null request fails the task without touching the network.
                    if (request == null) {
                        result = RESULT_FAILURE;
                        step = STEP_COMPLETE_TASK;
                    } else {
                        netClient.newCall(request).enqueue(responseCallback);
                        // DEFER ends the loop; step is already zero, so nothing runs until the
                        // callback posts.
                        result = RESULT_DEFER;
                    }
                    break;
                }
                case STEP_COMPLETE_TASK: {
                    AdmasterTask task = taskQueue.poll();
                    String adId = task.getAdId();

                    switch (result) {
                        case RESULT_FAILURE: {
                            eventBus.post(new Result(adId, 1001));
                            break;
                        }
                        // Success records the track time, then falls through to post the same 1000
                        // result as a cached skip.
                        case RESULT_SUCCESS: {
                            AdmasterTimeStore store = Singletons.get(AdmasterTimeStore.class);
                            store.putLong("tm_" + task.getTrackKey(), System.currentTimeMillis());
                        }
                        case RESULT_CACHED: {
                            eventBus.post(new Result(adId, 1000));
                            break;
                        }
                        default: {
                            break;
                        }
                    }

                    // Continues with the next task in this same call instead of posting a new
                    // event.
                    if (!taskQueue.isEmpty()) {
                        result = RESULT_SUCCESS;
                        step = STEP_VALIDATE_TASK;
                    } else {
                        running = false;// Idle.
                    }

                    break;
                }
                default: {
                    break;
                }
            }
        } while (result != RESULT_DEFER && step != 0);
    }

    private final Callback responseCallback = new Callback() {

        @Override
        public void onResponse(Response response) throws HttpException {
            AdmasterTask task = taskQueue.peek();
            // The duration is stored only for a validated response, and tm_ is written later in
            // STEP_COMPLETE_TASK, so a failed task leaves both keys unchanged.
            boolean succeeded = task.validateResponse(response);
            if (succeeded) {
                AdmasterTimeStore store = Singletons.get(AdmasterTimeStore.class);
                store.putLong("eetm_" + task.getTrackKey(), task.getCacheDuration());
            }
            eventBus.post(new TargetedEvent(AdmasterUploader.this, STEP_COMPLETE_TASK,
                    succeeded ? RESULT_SUCCESS : RESULT_FAILURE));
        }

        @Override
        public void onFailure(Request request, HttpException ex) {
            // The task receives the error through handleResult before it is failed and removed.
            taskQueue.peek().handleResult(request, ex);
            eventBus.post(new TargetedEvent(AdmasterUploader.this, STEP_COMPLETE_TASK, RESULT_FAILURE));
        }
    };
}
