/*
 * Lists the files in the crash log directory whose names contain "tombstone" anywhere, not only as
 * a prefix.
 */
package com.dc.angry.inner.log.crash;

import com.dc.angry.utils.common.CachePathUtils;

import java.io.File;

public class TombstoneManager {

    /**
     * 崩溃目录中的 tombstone 文件，目录不存在时为 null
     */
    public static File[] getAllTombstones() {
        return new File(CachePathUtils.getCrashLogDirPath()).listFiles((dir, name) -> name.contains("tombstone"));
    }
}
