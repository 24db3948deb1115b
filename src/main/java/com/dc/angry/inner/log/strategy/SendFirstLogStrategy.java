/*
 * Tries to send each entry at once and caches it on any failure. A guard step rejects crash-type
 * entries on the main thread. The send then uses the current-time file name, and a non-success
 * response is turned into an error. doOnError writes the entry to the cache and passes the error
 * on, so callers still see the failure.
 */
package com.dc.angry.inner.log.strategy;

import android.os.Looper;

import com.dc.angry.api.service.internal.IBackendLogService;
import com.dc.angry.base.task.ITask;
import com.dc.angry.base.task.Tasker;
import com.dc.angry.inner.log.exception.StrategyException;
import com.dc.angry.inner.log.type.ILogMachine;
import com.dc.angry.utils.log.Agl;

public class SendFirstLogStrategy<T extends IBackendLogService.AbsLogInfo> extends AbsLogStrategy<T> {

    public SendFirstLogStrategy(ILogMachine<T> logMachine) {
        super(logMachine);
    }

    @Override
    public <D> ITask<D> handle(T info) {
        return Tasker.empty()
                .map(obj -> {
                    Agl.d("java crash log thread = " + Thread.currentThread() + ", " +" cureent thread is main thread = " + (Looper.myLooper() == Looper.getMainLooper()));
                    // Throwing here skips the network call, so a crash log on the main thread is
                    // only written to file.
                    if (mLogMachine.logType().equals("type_crash") && Looper.myLooper() == Looper.getMainLooper()) {
                        throw new StrategyException("send log failed");
                    } else {
                        return null;
                    }
                })
                .taskMap(obj -> {
                    return mLogMachine.send(mLogMachine.getFileName(System.currentTimeMillis()), info);
                })
                .map(response -> {
                    if (!response.isSuccess()) {
                        throw new StrategyException("send log failed");
                    }
                    return null;
                })
                .doOnError(error -> {
                    write(info);
                    return Tasker.error(error);
                })
                .toTask();
    }
}
