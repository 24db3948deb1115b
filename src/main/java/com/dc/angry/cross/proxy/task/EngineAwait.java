/*
 * Relays a task outcome to the engine's awaiter object. A value is typed by the proxy's first
 * generic type, while the error and the disposable go with their fixed interface types, so the
 * engine can cancel the run through the disposable.
 */
package com.dc.angry.cross.proxy.task;

import com.dc.angry.base.task.IAwait;
import com.dc.angry.base.task.api.IDisposable;
import com.dc.angry.cross.processor.api.IDataConverter;
import com.dc.angry.cross.proxy.BaseEngineProxy;

public class EngineAwait<T> extends BaseEngineProxy implements IAwait<T> {

    @Override
    public void onSuccess(T value) {
        invokeEngine("onSuccess", arg(0, value));
    }

    @Override
    public void onError(Throwable e) {
        invokeEngine("onError", new IDataConverter.ToEngineData(Throwable.class, e));
    }

    @Override
    public void onSubscribe(IDisposable disposable) {
        invokeEngine("onSubscribe", new IDataConverter.ToEngineData(IDisposable.class, disposable));
    }
}
