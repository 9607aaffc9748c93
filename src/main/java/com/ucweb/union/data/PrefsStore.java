/*
 * Wraps one named, app-private SharedPreferences file as a key-value store with typed getters and
 * setters. Each setter opens its own editor and writes through commit, so every put is a separate
 * write.
 */
package com.ucweb.union.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.ucweb.union.base.component.ContextHolder;
import com.ucweb.union.base.util.VersionUtils;

import java.util.HashSet;

public abstract class PrefsStore extends EventSource {
    private final String name;

    private static final HashSet<String> names = new HashSet<String>();

    public PrefsStore(final String name) {
        this.name = name;
    }

    /**
     * Looks the file up again on every call through the shared application context, so
     * ContextHolder.context must be set before any read or write.
     */
    public final SharedPreferences getPreferences() {
        return ContextHolder.context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * On older platforms commit() writes synchronously and its boolean result is discarded here;
     * apply() queues the write in memory and returns at once.
     */
    public static void commit(final SharedPreferences.Editor editor) {
        // apply() is available from API level 9.
        if (VersionUtils.isSdkVersionAtLeast(Build.VERSION_CODES.GINGERBREAD)) {
            editor.apply();
        } else {
            editor.commit();
        }
    }

    public final void putInt(final String key, final int value) {
        commit(getPreferences().edit().putInt(key, value));
    }

    public final void putLong(final String key, final long value) {
        commit(getPreferences().edit().putLong(key, value));
    }

    public final void putString(final String key, final String value) {
        commit(getPreferences().edit().putString(key, value));
    }

    public final int getInt(final String key) {
        // An absent key reads as 20, not 0, unlike getLong.
        return getPreferences().getInt(key, 20);
    }

    public final long getLong(final String key) {
        return getPreferences().getLong(key, 0L);
    }

    public final String getString(final String key, final String defaultValue) {
        return getPreferences().getString(key, defaultValue);
    }

    public final boolean contains(final String key) {
        return getPreferences().contains(key);
    }

    public final void clear() {
        commit(getPreferences().edit().clear());
    }

    public void remove(final String key) {
        commit(getPreferences().edit().remove(key));
    }
}
