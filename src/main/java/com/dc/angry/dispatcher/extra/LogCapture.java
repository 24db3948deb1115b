package com.dc.angry.dispatcher.extra;

import android.text.TextUtils;

import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.internal.IBackendLogService;
import com.dc.angry.base.task.Tasker;
import com.dc.angry.utils.common.StringUtils;
import com.dc.angry.utils.log.Agl;
import com.dc.angry.utils.log.api.ILogCapture;

import org.jetbrains.annotations.NotNull;

/**
 * Routes framework log calls. Crash and code reports are formatted, written to the local log
 * through `Agl` and forwarded to the backend log service when one is found. Network, event and
 * push calls do nothing. The backend service is looked up lazily and looked up again on each call
 * while the lookup still returns `null`.
 */
public class LogCapture implements ILogCapture {
    private IBackendLogService mBackendLogService;

    @Override
    public void logCrash(String crash_type_from, @NotNull String format, @NotNull Object... args) {
        IBackendLogService.CrashLogInfo info = new IBackendLogService.CrashLogInfo();
        // Formats through `StringUtils.formatSafely` rather than calling `String.format` directly.
        info.stack_msg = StringUtils.formatSafely(format, args);

        // An empty source is not copied over, so `crash_type_from` keeps the value that
        // `CrashLogInfo` was created with.
        if (!TextUtils.isEmpty(crash_type_from)) {
            info.crash_type_from = crash_type_from;
        }

        Agl.e(info.stack_msg);

        // Both report methods skip the backend when the lookup returns `null`; the local `Agl`
        // line is still written.
        if (getBackendLogService() != null) {
            // The crash dump task is awaited with a `Tasker.StubAwait`, whereas `dumpCode` below
            // is called without awaiting its result.
            getBackendLogService().dumpCrash(info).await(new Tasker.StubAwait<>());
        }
    }

    @Override
    public void logCode(@NotNull String format, @NotNull Object... args) {
        IBackendLogService.CodeLogInfo info = new IBackendLogService.CodeLogInfo();
        info.bad_code = StringUtils.formatSafely(format, args);

        Agl.w(info.bad_code);

        if (getBackendLogService() != null) {
            getBackendLogService().dumpCode(info);
        }
    }

    @Override
    public void logNetwork(@NotNull String format, @NotNull Object... args) {
        // 不上报网络日志
    }

    @Override
    public void logEvent(@NotNull String format, @NotNull Object... args) {
        // 未实现的功能
    }

    @Override
    public void logPush(@NotNull String format, @NotNull Object... args) {
    }


    /**
     * Only a non-null result is kept, so a failed lookup is simply tried again on the next call.
     */
    private IBackendLogService getBackendLogService() {
        if (mBackendLogService == null) {
            mBackendLogService = ServiceFinderProxy.findService(IBackendLogService.class);
        }
        return mBackendLogService;
    }

}
