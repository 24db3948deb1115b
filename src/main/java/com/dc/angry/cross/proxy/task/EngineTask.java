/*
 * Starts an engine-side task by passing the native awaiter to the engine's await function, typed
 * as IAwait merged with the task's own first generic type.
 */
package com.dc.angry.cross.proxy.task;

import com.dc.angry.base.task.IAwait;
import com.dc.angry.base.task.ITask;
import com.dc.angry.cross.processor.api.IDataConverter;
import com.dc.angry.cross.processor.api.IType;
import com.dc.angry.cross.proxy.BaseEngineProxy;

public class EngineTask<T> extends BaseEngineProxy implements ITask<T> {

    @Override
    public void await(IAwait<T> awaiter) {
        invokeEngine("await", new IDataConverter.ToEngineData(IType.merge(IAwait.class, genericType(0)), awaiter));
    }
}
