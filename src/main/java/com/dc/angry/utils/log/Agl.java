package com.dc.angry.utils.log;

import android.util.Log;

import com.dc.angry.base.arch.func.Func0;
import com.dc.angry.base.arch.tuple.Tuple2;
import com.dc.angry.utils.common.StringUtils;
import com.dc.angry.utils.log.api.ILogCapture;

public final class Agl {

    private static final String TAG = "Agl";

    private static volatile ILogCapture sLogCapture;

    private static boolean sCrashHandlerSet;

    private Agl() {
    }

    /**
     * The first call also routes uncaught exceptions to the capture's crash log, ahead of the
     * handler set before.
     */
    public static synchronized void setLogCapture(ILogCapture capture) {
        sLogCapture = capture;
        if (sCrashHandlerSet) {
            return;
        }
        sCrashHandlerSet = true;
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            try {
                sLogCapture.logCrash("java", Log.getStackTraceString(e));
            } finally {
                if (previous != null) {
                    previous.uncaughtException(thread, e);
                }
            }
        });
    }

    public static void d(String format, Object... args) {
        Log.d(TAG, message(format, args));
    }

    public static void d(Func0<Tuple2<String, Object[]>> supplier) {
        Tuple2<String, Object[]> log = supplier.call();
        d(log.item1, log.item2);
    }

    public static void i(String format, Object... args) {
        Log.i(TAG, message(format, args));
    }

    public static void w(String format, Object... args) {
        Log.w(TAG, message(format, args));
    }

    public static void e(String format, Object... args) {
        Log.e(TAG, message(format, args));
    }

    /**
     * Network, lifecycle and download traces: logged here, and handed to the capture's network log.
     */
    public static void lm(String format, Object... args) {
        Log.d(TAG, message(format, args));
        ILogCapture capture = sLogCapture;
        if (capture != null) {
            capture.logNetwork(format, args);
        }
    }

    public static void logCode(String msg) {
        ILogCapture capture = sLogCapture;
        if (capture != null) {
            capture.logCode(msg);
        } else {
            w(msg);
        }
    }

    /**
     * Without args the text is taken as is (it may hold '%'); a first argument with no '%' is a tag
     * followed by the message, as in Agl.e(TAG, msg).
     */
    private static String message(String format, Object[] args) {
        if (args == null || args.length == 0) {
            return format;
        }
        if (format != null && format.indexOf('%') < 0) {
            StringBuilder sb = new StringBuilder(format);
            for (Object arg : args) {
                sb.append(arg);
            }
            return sb.toString();
        }
        return StringUtils.formatSafely(format, args);
    }
}
