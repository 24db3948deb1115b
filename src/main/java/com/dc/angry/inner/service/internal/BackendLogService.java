/*
 * Records code, interaction, crash and network logs through five log machines and uploads their
 * cached chunks over the gateway. Code and interaction dumps are awaited with a stub, so their
 * callers never wait. The crash dump returns its task to the caller. onStart runs one upload pass
 * at once if the gateway is connected, otherwise on the first connection. Each machine's chunks
 * are read and sent one at a time on the log thread, and a file is deleted once its last chunk
 * goes through. The network detector writes into two of the same machines.
 */
package com.dc.angry.inner.service.internal;

import com.dc.angry.api.interfaces.gateway.IGatewayTcpMonitor;
import com.dc.angry.api.service.external.IGatewayService;
import com.dc.angry.api.service.internal.IBackendLogService;
import com.dc.angry.api.service.internal.IGatewayInnerService;
import com.dc.angry.base.apt.ano.FindService;
import com.dc.angry.base.apt.ano.ServiceProvider;
import com.dc.angry.base.arch.tuple.Tuple3;
import com.dc.angry.base.task.ITask;
import com.dc.angry.base.task.Tasker;
import com.dc.angry.inner.log.type.CodeLogMachine;
import com.dc.angry.inner.log.type.CrashLogMachine;
import com.dc.angry.inner.log.type.ILogMachine;
import com.dc.angry.inner.log.type.InteractLogMachine;
import com.dc.angry.inner.log.type.NetBrokenLogMachine;
import com.dc.angry.inner.log.type.NetContextLogMachine;
import com.dc.angry.utils.common.ThreadUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

@ServiceProvider(IBackendLogService.class)
public class BackendLogService implements IBackendLogService {

    @FindService
    IGatewayInnerService mGatewayInnerService;

    private final ILogMachine<CodeLogInfo> mCodeLogMachine = new CodeLogMachine();

    private final ILogMachine<InteractionLogInfo> mInteractLogMachine = new InteractLogMachine();

    private final ILogMachine<CrashLogInfo> mCrashLogMachine = new CrashLogMachine();

    private final ILogMachine<NetworkLogInfo> mNetBrokenLogMachine = new NetBrokenLogMachine();

    private final ILogMachine<NetworkContextLogInfo> mNetContextLogMachine = new NetContextLogMachine();

    /**
     * Field initializers run in textual order, so both machines already exist when they are passed
     * here.
     */
    private final NetworkDetector mNetworkDetector = new NetworkDetector(mNetBrokenLogMachine, mNetContextLogMachine);

    void onStart() {
        // 缓存日志经网关上报，首次连上网关后上传一次
        if (mGatewayInnerService.isGatewayConnected()) {
            uploadCachedLogs();
            return;
        }
        // The monitor removes itself on its first onConnected, so later reconnections do not start
        // another pass.
        mGatewayInnerService.registerGatewayMonitor(new IGatewayTcpMonitor.DefaultGatewayTcpMonitor() {
            @Override
            public void onConnected() {
                mGatewayInnerService.unregisterGatewayMonitor(this);
                uploadCachedLogs();
            }
        });
    }

    @Override
    public void dumpCode(CodeLogInfo info) {
        // The stub await starts the dump without handling its result.
        mCodeLogMachine.dump(info).await(new Tasker.StubAwait<>());
    }

    @Override
    public void dumpInteraction(InteractionLogInfo info) {
        mInteractLogMachine.dump(info).await(new Tasker.StubAwait<>());
    }

    @Override
    public ITask<?> dumpCrash(CrashLogInfo info) {
        // Returned unawaited, so the caller decides whether to wait for the crash record to be
        // written.
        return mCrashLogMachine.dump(info);
    }

    @Override
    public INetworkDetector getNetworkDetector() {
        return mNetworkDetector;
    }

    private void uploadCachedLogs() {
        for (ILogMachine<?> machine : Arrays.asList(mCodeLogMachine, mInteractLogMachine, mCrashLogMachine,
                mNetBrokenLogMachine, mNetContextLogMachine)) {
            // traverse() is called inside the log-thread task, so reading cached files stays off
            // the caller's thread.
            runOnLogThread(() -> uploadNext(machine, machine.getStrategy().traverse()));
        }
    }

    /**
     * 逐块上传，上一块成功后再读下一块；文件的最后一块上传成功后删除该文件，失败则留待下次
     */
    private void uploadNext(ILogMachine<?> machine, Iterator<Tuple3<File, List<String>, Boolean>> chunks) {
        // An exhausted iterator ends the chain for this machine.
        if (!chunks.hasNext()) {
            return;
        }
        Tuple3<File, List<String>, Boolean> chunk = chunks.next();
        // An empty chunk is not sent, but it is treated as sent, so a file whose last chunk is
        // empty is still deleted.
        if (chunk.item2.isEmpty()) {
            onChunkSent(machine, chunks, chunk);
            return;
        }
        machine.send(chunk.item1.getName(), chunk.item2.toArray())
                .await(new Tasker.StubAwait<IGatewayService.GatewayRespondInfo>() {
                    @Override
                    public void onSuccess(IGatewayService.GatewayRespondInfo respond) {
                        if (respond.isSuccess()) {
                            // Continuing is posted back to the log thread rather than running on
                            // the thread of the send's callback.
                            runOnLogThread(() -> onChunkSent(machine, chunks, chunk));
                        }
                    }
                });
    }

    private void onChunkSent(ILogMachine<?> machine, Iterator<Tuple3<File, List<String>, Boolean>> chunks,
                             Tuple3<File, List<String>, Boolean> chunk) {
        // item3 marks the file's last chunk. The result of delete is ignored.
        if (chunk.item3) {
            chunk.item1.delete();
        }
        uploadNext(machine, chunks);
    }

    private static void runOnLogThread(Runnable runnable) {
        ThreadUtils.executeBySingle(new ThreadUtils.SimpleTask<Object>() {
            @Override
            public void exec() {
                runnable.run();
            }
        });
    }
}
