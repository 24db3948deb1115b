/*
 * Process-wide appender that writes one text line per call to a daily log file in the log cache
 * directory.
 */
package com.dc.angry.inner.log.crash;

import com.dc.angry.utils.common.CachePathUtils;
import com.dc.angry.utils.common.DateUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

public class NativeHandler {

    private static final NativeHandler INSTANCE = new NativeHandler();

    private NativeHandler() {
    }

    public static NativeHandler getInstance() {
        return INSTANCE;
    }

    /**
     * 追加一行到当天的日志文件，文件名与 AbsLogMachine.getFileName 一致
     */
    public synchronized void write(String logType, String data) {
        // The name is the log type, a dash and the current day as yyyy_MM_dd, so each type starts
        // a new file each day.
        File logFile = new File(CachePathUtils.getLogDirPath(),
                logType + "-" + DateUtil.date(System.currentTimeMillis(), "yyyy_MM_dd"));
        // Append mode; the method is synchronized on the single instance, so lines from concurrent
        // callers do not interleave.
        try (FileOutputStream out = new FileOutputStream(logFile, true)) {
            // UTF-8 text plus a newline; I/O failures come out unchecked.
            out.write((data + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
