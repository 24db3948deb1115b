/*
 * Keeps in-flight network log records by request key in a concurrent map from start until end. end
 * removes the entry before dumping it, so each started key is logged at most once. getLogInfo lets
 * callers reach the stored record between the two calls.
 */
package com.dc.angry.inner.service.internal;

import com.dc.angry.api.service.internal.IBackendLogService;
import com.dc.angry.base.task.Tasker;
import com.dc.angry.inner.log.type.ILogMachine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 以请求的 uniqueKey 记录网络打点，请求结束时失败的写入 net broken 日志，成功的交给 net context 日志
 */
class NetworkDetector implements IBackendLogService.INetworkDetector {

    private final Map<String, IBackendLogService.NetworkLogInfo> mLogInfos = new ConcurrentHashMap<>();

    private final ILogMachine<IBackendLogService.NetworkLogInfo> mBrokenLogMachine;

    private final ILogMachine<IBackendLogService.NetworkContextLogInfo> mContextLogMachine;

    NetworkDetector(ILogMachine<IBackendLogService.NetworkLogInfo> brokenLogMachine,
                    ILogMachine<IBackendLogService.NetworkContextLogInfo> contextLogMachine) {
        mBrokenLogMachine = brokenLogMachine;
        mContextLogMachine = contextLogMachine;
    }

    @Override
    public IBackendLogService.NetworkLogInfo getLogInfo(String key) {
        return mLogInfos.get(key);
    }

    @Override
    public void start(String key, IBackendLogService.NetworkLogInfo info) {
        // Starting a key that is already in flight replaces the earlier record, and only the
        // latest one is logged.
        mLogInfos.put(key, info);
    }

    @Override
    public void end(String key) {
        IBackendLogService.NetworkLogInfo info = mLogInfos.remove(key);
        // end for an unknown key, or for one that has already ended, does nothing.
        if (info == null) {
            return;
        }
        // isSuccess is read when end is called, so a record updated through getLogInfo before then
        // is routed by its final state.
        if (info.isSuccess) {
            mContextLogMachine.dump(info).await(new Tasker.StubAwait<>());
        } else {
            mBrokenLogMachine.dump(info).await(new Tasker.StubAwait<>());
        }
    }
}
