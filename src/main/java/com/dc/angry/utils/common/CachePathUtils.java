/*
 * Returns absolute paths of two named folders inside the app cache directory, creating each folder
 * on every call if needed.
 */
package com.dc.angry.utils.common;

import java.io.File;

public final class CachePathUtils {

    private CachePathUtils() {
    }

    public static String getLogDirPath() {
        return dir("angry_log");
    }

    public static String getCrashLogDirPath() {
        return dir("angry_crash");
    }

    private static String dir(String name) {
        File dir = new File(Utils.getApp().getCacheDir(), name);
        // The mkdirs result is ignored: it is false for an existing folder too, and the path is
        // returned either way.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }
}
