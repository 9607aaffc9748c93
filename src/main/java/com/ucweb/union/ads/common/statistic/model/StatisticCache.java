/*
 * Rolling-log base for the statistic caches. It writes under the work directory and archives to
 * the stash directory, both inside the app files directory, and exposes each subclass's block
 * size.
 */
package com.ucweb.union.ads.common.statistic.model;

import com.ucweb.union.base.util.FileUtils;
import com.ucweb.union.data.RollingLogWriter;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;

public abstract class StatisticCache extends RollingLogWriter {
    private final int sortOrder = -1024;
    public final int blockSize;

    protected StatisticCache(String name, int blockSize) {
        super(name, FileUtils.joinPath(FileUtils.getFilesDirPath(), "work"), FileUtils.joinPath(FileUtils.getFilesDirPath(), "stash"));
        this.blockSize = blockSize;
    }

    @Override
    protected final File pickLatestFile(File[] files) {
        // Every file handed in is archived, and null is returned instead of choosing one of them.
        // A null array is simply skipped.
        if (files != null) {
            Iterator<File> iterator = Arrays.asList(files).iterator();
            while (iterator.hasNext()) {
                File file = iterator.next();
                archive(file);
            }
        }
        return null;
    }
}
