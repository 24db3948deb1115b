/*
 * Handles an entry only by caching it through write inside a task that yields null; nothing is
 * sent here.
 */
package com.dc.angry.inner.log.strategy;

import com.dc.angry.api.service.internal.IBackendLogService;
import com.dc.angry.base.task.ITask;
import com.dc.angry.base.task.Tasker;
import com.dc.angry.inner.log.type.ILogMachine;

public class DumpOnlyLogStrategy<T extends IBackendLogService.AbsLogInfo> extends AbsLogStrategy<T> {

    public DumpOnlyLogStrategy(ILogMachine<T> logMachine) {
        super(logMachine);
    }

    @Override
    public <D> ITask<D> handle(T info) {
        return Tasker.just(() -> {
            write(info);
            return null;
        }).toTask();
    }
}
