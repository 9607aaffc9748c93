package com.ucweb.union.base.util;

import com.ucweb.union.base.component.ContextHolder;

import java.io.File;

public final class FileUtils {

    /**
     * Make sure the directory is existing, creating it when missing.
     *
     * @param path The given path for ensuring.
     * @return Whether the directory exists afterwards.
     */
    public static boolean ensureDirectory(final String path) {
        final File filePath = new File(path);
        // Also true when the path exists as a plain file.
        return filePath.exists() || filePath.mkdirs();
    }

    private static String cachedFilesDir;

    /**
     * Absolute path of the application's files directory, cached after the first call.
     */
    public static String getFilesDirPath() {
        // Not synchronized; concurrent first calls compute the same value.
        if (cachedFilesDir == null) {
            cachedFilesDir = ContextHolder.context.getFilesDir().getAbsolutePath();
        }
        return cachedFilesDir;
    }

    public static String joinPath(final String... items) {
        final StringBuilder sb = new StringBuilder();
        // Each item is followed by the separator: ("a", "b") gives "a/b/".
        final int itemCount = items.length;
        for (int i = 0; i < itemCount; i++) {
            sb.append(items[i]);
            sb.append(File.separator);
        }
        return sb.toString();
    }

}
