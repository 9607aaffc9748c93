/*
 * Buffers log lines per registered key and relays model DataEvents to StatisticManager. appendLog
 * hands lines to a model that is ready, or holds them in pendingLogs and asks the model to start
 * with event 1. DataEvent codes from a model's bus schedule a write one minute later through an
 * alarm (-102), feed held lines back through appendLog (-100) or announce that the key is finished
 * (-101) with a RemoveEvent on the manager's bus.
 */
package com.ucweb.union.ads.common.statistic;

import android.content.Intent;

import com.ucweb.union.base.component.AlarmTicker;
import com.ucweb.union.base.component.UiScheduler;
import com.ucweb.union.base.event.EventBus;
import com.ucweb.union.base.event.events.TargetedEvent;
import com.ucweb.union.base.util.Strings;
import com.ucweb.union.data.DataEvent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class StatisticCache {

    private static final String TAG = StatisticCache.class.getSimpleName();
    /**
     * Action name built from the class name, shared by the scheduled intent and the receiver so
     * the alarm reaches writeTickReceiver.
     */
    private final static String writeTickAction = StatisticCache.class.getName() + ".WriteTick";

    public final static class RemoveEvent {
        /**
         * Matched by StatisticManager.onEvent(RemoveEvent).
         */
        public final int type = 101;
        public final String key;
        public final com.ucweb.union.ads.common.statistic.model.StatisticCache model;
        public RemoveEvent(String key, com.ucweb.union.ads.common.statistic.model.StatisticCache model) {
            this.key = key;
            this.model = model;
        }
    }

    private final EventBus eventBus;

    /** 注册的统计模型 */
    final Map<String, com.ucweb.union.ads.common.statistic.model.StatisticCache> models;
    /** 统计数据缓存 */
    final Map<String, List<String>> pendingLogs;
    /**
     * Keys waiting for the one-minute write; emptied when the alarm fires and a key is removed on
     * -101.
     */
    private final Set<String> dirtyKeys;

    public StatisticCache(EventBus eventBus) {

        this.eventBus = eventBus;

        models = new HashMap<>();
        pendingLogs = new HashMap<>();

        dirtyKeys = new HashSet<>();
    }

    /* 写统计数据 */
    public final void appendLog(final String key, final String line, final boolean flush) {

        // Lines for keys never registered are dropped; the lookup runs on the calling thread, the
        // rest on the UI thread.
        if(!models.containsKey(key)) return;

        UiScheduler.post(new Runnable() {
            @Override
            public final void run() {
                com.ucweb.union.ads.common.statistic.model.StatisticCache model = models.get(key);
                if(model.ready) {
                    if(model.ready) {
                        model.pendingLines.add(line);
                        // clearing is sticky here: once any line asks for a flush it stays true,
                        // and a later flush=false line does not reset it.
                        if(!model.clearing) model.clearing = flush;
                        // Event 4 is posted only when the model is not already flushing.
                        if(!model.flushing) model.getEventBus().post(new TargetedEvent(model, 4, 0));
                    }
                } else {
                    // The list was created in StatisticManager.register, so every key in models
                    // has one.
                    pendingLogs.get(key).add(line);
                    // Posts 1 only when the model is neither writing nor ready.
                    if(!model.writing && !model.ready){
                        model.getEventBus().post(new TargetedEvent(model, 1, 0));
                    }
                }
            }
        });
    }

    /* 事件通告 */
    public void onEventMainThread(DataEvent event) {
        /* 提取出事件对应的统计模型 */
        com.ucweb.union.ads.common.statistic.model.StatisticCache model = null;
        // DataEvents from any other source are ignored.
        if(event.source instanceof com.ucweb.union.ads.common.statistic.model.StatisticCache) {
            model = (com.ucweb.union.ads.common.statistic.model.StatisticCache) event.source;
        }
        if(model == null) return;
        /* 提取出统计模型对应的键 */
        String key = null;
        // Reverse lookup by identity; if one model is registered under several keys, the first key
        // met in iteration is used.
        for(Map.Entry<String, com.ucweb.union.ads.common.statistic.model.StatisticCache> entry : models.entrySet()) {
            if(entry.getValue() == model) {
                key = entry.getKey();
                break;
            }
        }
        if(Strings.isBlank(key)) return;
        /* 执行事件对应的操作 */
        /* 注：这里只处理跟统计缓存有关的事件操作，只是用了事件总线作为异步通信的手段 */
        switch (event.code) {
            // Every -102 schedules another 60000 ms alarm; dirtyKeys being a set means a key
            // marked twice is still handled once.
            case -102: /* 一分钟后写数据 */
                dirtyKeys.add(key);
                Intent intent = new Intent();
                intent.setAction(writeTickAction);
                AlarmTicker.schedule(60000L, intent, writeTickReceiver);

                break;
            // No break: after re-sending held lines this case falls through to -101. Lines are
            // joined with no separator because StatisticManager.log already ends each line with
            // one.
            case -100: /* 写入缓存中的数据，之后继续按 -101 处理 */
                if(pendingLogs.containsKey(key)) {
                    if(!pendingLogs.get(key).isEmpty()){
                        List<String> logs = pendingLogs.get(key);
                        StringBuilder sb = new StringBuilder();
                        for (String line : logs){
                            sb.append(line);
                        }
                        // Cleared before re-sending so the lines are not held and sent twice.
                        logs.clear();
                        appendLog(key, sb.toString(), false);
                    }
                }
            case -101: /* 移除待写标记并通知管理器 */
                dirtyKeys.remove(key);
                eventBus.post(new RemoveEvent(key, model));
                break;
            default:
                break;
        }
    }

    /**
     * On each alarm, every dirty key still registered gets clearing set and, unless already
     * flushing, event 8; the set is then emptied so one alarm covers all keys marked before it.
     */
    private final AlarmTicker.AbstractAlarmReceiver writeTickReceiver =
            new AlarmTicker.AbstractAlarmReceiver(writeTickAction) {
                @Override
                protected final void onAlarm() {
                    for (String key : dirtyKeys) {
                        if (models.containsKey(key)) {
                            com.ucweb.union.ads.common.statistic.model.StatisticCache model = models.get(key);
                            model.clearing = true;
                            if (!model.flushing) {
                                model.getEventBus().post(new TargetedEvent(model, 8, 0));
                            }
                        }
                    }
                    dirtyKeys.clear();
                }
            };
}
