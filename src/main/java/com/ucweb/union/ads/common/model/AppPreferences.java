/*
 * Preferences store whose file name is the app package name followed by "_preferences".
 */
package com.ucweb.union.ads.common.model;

import com.ucweb.union.base.app.AppInfo;
import com.ucweb.union.data.PrefsStore;

public class AppPreferences extends PrefsStore{
    protected AppPreferences() {
        super(AppInfo.getPackageName() + "_preferences");
    }
}
