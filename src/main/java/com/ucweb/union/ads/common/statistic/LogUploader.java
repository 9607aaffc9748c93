/*
 * Uploads archived log files for queued senders, one sender at a time, as a small state machine
 * stepped by TargetedEvents on the shared bus. Action 1 takes the next sender, 2 scans its archive
 * directory on the serial executor, 3 reads a batch of files and POSTs it, 4 closes out the
 * sender, and 5 unregisters the uploader. The background runnables and the HTTP callback never set
 * state themselves; they post a TargetedEvent back to this object, and the dispatcher continues
 * from there. currentTask, pendingFiles and uploadedFiles hold the progress of the sender in hand
 * and are shared by the runnables, the callback and the dispatcher.
 */
package com.ucweb.union.ads.common.statistic;

import com.ucweb.union.ads.common.statistic.impl.StatisticSender;
import com.ucweb.union.base.app.AppInfo;
import com.ucweb.union.base.debug.Logger;
import com.ucweb.union.base.event.EventBus;
import com.ucweb.union.base.event.events.TargetedEvent;
import com.ucweb.union.base.io.Buffer;
import com.ucweb.union.base.io.BufferedSink;
import com.ucweb.union.base.io.BufferedSource;
import com.ucweb.union.base.io.IoStreams;
import com.ucweb.union.base.thread.SerialExecutor;
import com.ucweb.union.base.util.IoUtils;
import com.ucweb.union.data.RollingLogWriter;
import com.ucweb.union.net.Call;
import com.ucweb.union.net.Callback;
import com.ucweb.union.net.HttpException;
import com.ucweb.union.net.MediaType;
import com.ucweb.union.net.Request;
import com.ucweb.union.net.RequestBody;
import com.ucweb.union.net.Response;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/* 日志上传控制 */
@SuppressWarnings("unused")
class LogUploader {

    private static final String TAG = LogUploader.class.getSimpleName();

    /* 事件 - 键为appKey */
    public final static class UploadEvent {
        /**
         * Matched by StatisticManager.onEvent(UploadEvent), which records the upload time for key.
         */
        public final int type = 201;
        public final String key;
        public UploadEvent(String key) {
            this.key = key;
        }
    }

    /**
     * Package-private so StatisticManager can register the uploader on this bus and post the
     * starting event.
     */
    final EventBus eventBus;
    private final Call httpClient;
    /**
     * Next action for the dispatcher loop; 0 means there is nothing more to run inline.
     */
    private int state;

    /**
     * Concurrent queue because StatisticManager offers senders while the dispatcher polls them.
     */
    final Queue<StatisticSender> pendingTasks;
    /**
     * Upload URL and sender class per registration key, filled by StatisticManager.register.
     */
    final Map<String, String> logUrls;
    final Map<String, Class<? extends StatisticSender>> taskClasses;

    private StatisticSender currentTask;
    /* 扫描到的数据文件 */
    private Queue<File> pendingFiles;
    /**
     * Lists files in the sender's archive directory whose names start with the store name, then
     * posts 3 if any were found or 4 with arg 0 if none.
     */
    private final Runnable scanFilesTask = new Runnable() {
        @Override
        public final void run() {

            RollingLogWriter store = currentTask.getStore();

            AppInfo.checkThread();
            File[] fs = new File(store.archiveDirectory).listFiles(new RollingLogWriter.PrefixFilter(store.name));
            // File.listFiles returns null when the path is not a directory or cannot be read,
            // which is treated the same as finding no files.
            List<File> files = fs == null ? null : Arrays.asList(fs);

            boolean okay = files != null && !files.isEmpty();
            if(okay) pendingFiles = new ArrayDeque<>(files);
            eventBus.post(new TargetedEvent(LogUploader.this, okay ? 3 : 4, 0));
        }
    };

    private List<File> uploadedFiles;
    private final Runnable uploadTask = new Runnable() {
        @Override
        public final void run() {

            Buffer buffer = new Buffer();
            BufferedSink sink = new BufferedSink(buffer);

            long length, size;
            length = 0;
            uploadedFiles = new ArrayList<>();
            // Files are polled off the queue, so a file skipped or read in this round is not seen
            // again until the next scan.
            while (!pendingFiles.isEmpty()) {
                File file = pendingFiles.poll();
                if(!file.exists() || !file.canRead()) continue;
                BufferedSource source = null;
                try {
                    source = IoStreams.buffer(IoStreams.source(file));
                    // Read whole into its own buffer first, so a file failing partway adds nothing.
                    Buffer part = new Buffer();
                    size = source.readAll(part);
                    sink.write(part, size);
                    length += size;

                } catch (IOException ioe) {
                    /* 读取失败的文件不上传 */
                    continue;
                } finally {
                    if(source != null) IoUtils.closeQuietly(source);
                }

                uploadedFiles.add(file);
                // 512 << 10 is 524288 bytes, checked after a file is added, so the file that
                // crosses it is still sent; files of 400 KiB and 300 KiB go in one 700 KiB batch
                // and the rest wait for the next round.
                if(length > (512 << 10)) break;
            }

            // When no file could be read, action 5 is posted directly: the uploader unregisters
            // without posting an UploadEvent.
            if(!uploadedFiles.isEmpty()) {
                IoUtils.closeQuietly(sink);

                String url = currentTask.buildUrl();
                Logger.log(TAG, "Final logging url[%s]", url);

                Request request = Request.builder()
                        .url(url)
                        .method("POST", RequestBody.create(
                                MediaType.parse("application/octet-stream"), buffer)).build();

                // Asynchronous; responseCallback resumes the cycle when the request ends.
                httpClient.newCall(request).enqueue(responseCallback);
            } else {
                eventBus.post(new TargetedEvent(LogUploader.this, 5, 0));
            }
        }
    };

    /**
     * Files are deleted only when the HTTP response is successful and the sender also accepts it;
     * on failure they stay on disk for a later scan. Either way the next event is 3 while files
     * remain queued, else 4.
     */
    private final Callback responseCallback = new Callback() {
        @Override
        public final void onFailure(Request request, HttpException e) {
            handleResult(null);
        }
        @Override
        public final void onResponse(Response response) throws HttpException {
            handleResult(response);
        }
        private void handleResult(Response response) {
            if(response != null && response.isSuccessful()) {
                Logger.log(TAG, "Response[%d][%s]", response.code, response.message);
                if(currentTask.isSuccessful(response)){
                  for(File f : uploadedFiles) {
                      f.delete();
                  }
                }
            }
            eventBus.post(new TargetedEvent(LogUploader.this, pendingFiles.isEmpty() ? 4 : 3, 0));
        }
    };

    public LogUploader(EventBus eventBus) {
        this.eventBus = eventBus;

        httpClient = new Call();
        pendingTasks = new ConcurrentLinkedQueue<>();
        logUrls = new HashMap<>();
        taskClasses = new HashMap<>();
    }

    /**
     * Runs actions inline until one starts background work (data set to 1) or sets no next state.
     * Example: event 1 polls a sender, sets state 2, and the loop then schedules the scan and
     * exits; event 4 with arg 0 and more senders queued runs 1 and then 2 before exiting.
     */
    public void onEventMainThread(TargetedEvent event) {
        if(!event.isFor(this)) return;
        state = event.what;
        int data = event.arg;
        do {
            int action = state;
            // Cleared first, so an action that sets no next state (5 or unknown) ends the loop.
            state = 0;
            switch (action) {
                case 1: /* 初始化，从任务队列中取出一个任务 */
                    currentTask = pendingTasks.poll();
                    state = 2;
                    data = 0;
                    break;
                case 2: /* 扫描待上传文件 */
                    pendingFiles = null;
                    SerialExecutor.SERIAL_EXECUTOR.execute(scanFilesTask);
                    data = 1;
                    break;
                case 3: /* 读取文件数据 */
                    SerialExecutor.SERIAL_EXECUTOR.execute(uploadTask);
                    data = 1;
                    break;
                case 4: /* 本次上传完毕通知 */
                    int next;
                    // The scan and the callback both post arg 0; any other arg skips the
                    // UploadEvent and goes straight to 5.
                    if(data == 0) {
                        eventBus.post(new UploadEvent(currentTask.getAppKey()));
                        next = pendingTasks.isEmpty() ? 5 : 1;
                    } else {
                        next = 5;
                    }
                    currentTask = null;
                    state = next;
                    break;
                case 5: /* 上传完毕解除事件绑定 */
                    // Once unregistered, the uploader is idle; StatisticManager re-registers it
                    // and posts 1 when it queues the next sender.
                    eventBus.unregister(this);
                    break;
                default:
                    break;
            }
        } while (data != 1 && state != 0);
    }
}
