/*
 * Contract for a log strategy: traverse walks cached log files, where one file may span several
 * tuples until its flag is true, and handle turns a single log entry into a task whose result type
 * the caller chooses.
 */
package com.dc.angry.inner.log.strategy;

import com.dc.angry.api.service.internal.IBackendLogService;
import com.dc.angry.base.arch.tuple.Tuple3;
import com.dc.angry.base.task.ITask;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public interface ILogMachineStrategy<T extends IBackendLogService.AbsLogInfo> {

    /**
     * 遍历缓存日志：(文件, 日志行, 该文件是否已读完)
     */
    Iterator<Tuple3<File, List<String>, Boolean>> traverse();

    <D> ITask<D> handle(T info);
}
