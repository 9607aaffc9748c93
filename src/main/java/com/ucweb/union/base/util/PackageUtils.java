/*
 * Looks up package information through the application's PackageManager. getMetaDataString reads a
 * manifest meta-data string via findApplicationInfo. isPackageInstalled checks that a package is
 * known and that its installed file is still on disk. Failed lookups give null or false instead of
 * throwing.
 */
package com.ucweb.union.base.util;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.ucweb.union.base.component.ContextHolder;
import com.ucweb.union.base.debug.Assertions;

import java.io.File;
import java.util.ArrayList;

public final class PackageUtils {

    private static final String TAG = PackageUtils.class.getSimpleName();

    private static ApplicationInfo findApplicationInfo(final String inPackage) {
        ApplicationInfo applicationInfo = null;
        final PackageManager packageManager = ContextHolder.context.getPackageManager();
        ArrayList<String> packages = new ArrayList<>();
        packages.add(inPackage);
        // Tries each candidate package in order and stops at the first one the PackageManager
        // knows; a missing package leaves applicationInfo null.
        for (final String curPackage : packages) {
            Assertions.check(!Strings.isBlank(curPackage), "");
            try {
                // GET_META_DATA is needed for metaData to be filled in; without it,
                // getMetaDataString would find null.
                applicationInfo = packageManager.getApplicationInfo(curPackage,
                                    PackageManager.GET_META_DATA);
            } catch (final PackageManager.NameNotFoundException e) {
                e.getMessage();
            }
            if (null != applicationInfo) { break; }
        }
        return applicationInfo;
    }

    /**
     * Reads a meta-data string from the manifest of the given package.
     *
     * @return The meta-data value, or {@code null} if non-existing.
     */
    public static String getMetaDataString(final String inPackage, final String metaName) {
        final ApplicationInfo applicationInfo = findApplicationInfo(inPackage);
        return applicationInfo != null && applicationInfo.metaData != null
                ? applicationInfo.metaData.getString(metaName) : null;
    }

    public static boolean isPackageInstalled(final String packageName) {
        ApplicationInfo info = null;
        try {
            info = ContextHolder.context.getPackageManager()
                .getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
        } catch (final Exception e) {
            e.getMessage();
        }
        if (info == null) { return false; }
        // A package the manager still lists counts as installed only when its sourceDir file
        // exists.
        final String sourceDir = info.sourceDir;
        return new File(sourceDir).exists();
    }

}
