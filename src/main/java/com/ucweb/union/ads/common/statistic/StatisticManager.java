/*
 * Stamps statistic lines, hands them to the cache, and decides when a finished key gets uploaded.
 * The constructor builds one event bus shared by the cache and the uploader and registers itself
 * on it to receive RemoveEvent and UploadEvent. register binds a key to a model, an upload URL and
 * a sender class. When the cache reports a key finished, the model's blockSize picks an upload
 * rule; if it applies and the network is up, a sender is built reflectively and queued, and the
 * uploader is started if idle. Each completed upload run stores the current time per key in
 * SmdCache, which the timed rules read back.
 */
package com.ucweb.union.ads.common.statistic;

import com.ucweb.union.ads.common.statistic.impl.StatRecord;
import com.ucweb.union.ads.common.statistic.impl.StatisticSender;
import com.ucweb.union.ads.common.statistic.model.SmdCache;
import com.ucweb.union.base.component.ContextHolder;
import com.ucweb.union.base.event.EventBus;
import com.ucweb.union.base.event.EventBusBuilder;
import com.ucweb.union.base.event.events.TargetedEvent;
import com.ucweb.union.base.pattern.Singletons;
import com.ucweb.union.base.util.Strings;
import com.ucweb.union.net.android.NetworkUtils;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.UUID;

public class StatisticManager {

    private final EventBus eventBus;
    private final StatisticCache cache;
    private final LogUploader uploader;

    /* 新建一个统计策略 */
    private StatisticManager() {
        EventBusBuilder builder = EventBus.builder();
        builder.logExceptions = false;
        eventBus = builder.build();
        eventBus.register(this);
        cache = new StatisticCache(eventBus);
        uploader = new LogUploader(eventBus);
    }

    /* 记录一条log */
    public final void log(String key, StatRecord record) {
        // Each record gets a fresh random UUID as log_id.
        record.putField("log_id", UUID.randomUUID().toString());
        String line = record.toString() + System.getProperty("line.separator");
        // record.enabled is passed as the flush flag.
        cache.appendLog(key, line, record.enabled);
    }

    /* 注册统计策略 */
    public final void register(
            String key, com.ucweb.union.ads.common.statistic.model.StatisticCache model,
            String url, Class<? extends StatisticSender> senderClass) {
        // A blank key is ignored entirely; for a repeated key the first model is kept, but the URL
        // and sender class are overwritten on each call.
        if (!Strings.isBlank(key) && !cache.models.containsKey(key)) {
            cache.models.put(key, model);
            cache.pendingLogs.put(key, new ArrayList<String>());
            // The cache listens on the model's own bus for DataEvent.
            model.getEventBus().register(cache);
        }
        if (!Strings.isBlank(key)) {
            this.uploader.logUrls.put(key, url);
            this.uploader.taskClasses.put(key, senderClass);
        }
    }

    @SuppressWarnings("unused")
    public void onEvent(StatisticCache.RemoveEvent event) {
        switch (event.type) {
            case 101: /* 解除注册事件，事件已在缓存对象做了初步处理 */
                SmdCache smdCache = Singletons.get(SmdCache.class);
                boolean needUpload = false;
                // A key never uploaded reads 0, so the elapsed time is huge and both timed rules
                // pass.
                long lastTime = smdCache.getPreferences().getLong(event.key, 0L);
                // 1024 uploads every time, 2048 after more than 24 h (86400000 ms), 4096 after
                // more than 1 h (3600000 ms); other sizes never upload. Example: last upload two
                // hours ago uploads for 4096 but not for 2048. Math.abs makes a clock moved
                // backwards count as elapsed time too.
                switch (event.model.blockSize) {
                    case 1024:
                        needUpload = true;
                        break;
                    case 2048:
                        if (Math.abs(System.currentTimeMillis() - lastTime) > 86400000L)
                            needUpload = true;
                        break;
                    case 4096:
                        if (Math.abs(System.currentTimeMillis() - lastTime) > 3600000L)
                            needUpload = true;
                        break;
                    default:
                        break;
                }
                if (needUpload) {
                    /* 无网络时不上传 */
                    if (!NetworkUtils.isConnected(ContextHolder.context)) return;
                    if (uploader.taskClasses.containsKey(event.key) && uploader.logUrls.containsKey(event.key)) {
                        StatisticSender sender = null;
                        try {
                            // The sender class must declare a (String, String, model.StatisticCache)
                            // constructor. Any failure leaves sender null and skips this upload.
                            Constructor<? extends StatisticSender> constructor = uploader.taskClasses.get(event.key)
                                    .getDeclaredConstructor(String.class, String.class, com.ucweb.union.ads.common.statistic.model.StatisticCache.class);
                            constructor.setAccessible(true);
                            sender = constructor.newInstance(event.key, uploader.logUrls.get(event.key), event.model);
                        } catch (Throwable ignored) {
                            /* 无法创建上传任务时忽略 */
                        }
                        if (sender != null) {
                            uploader.pendingTasks.offer(sender);
                            // Only an idle uploader is started here; a running one takes the
                            // queued sender when it reaches action 4 and finds pendingTasks
                            // non-empty.
                            if (!uploader.eventBus.isRegistered(uploader)) {
                                uploader.eventBus.register(uploader);
                                uploader.eventBus.post(new TargetedEvent(uploader, 1, 0));
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    public void onEvent(LogUploader.UploadEvent event) {
        switch (event.type) {
            case 201:
                // Recorded after every run that ends with arg 0, including a scan that found no
                // files.
                Singletons.get(SmdCache.class).putLong(event.key, System.currentTimeMillis());
                break;
            default:
                break;
        }
    }
}
