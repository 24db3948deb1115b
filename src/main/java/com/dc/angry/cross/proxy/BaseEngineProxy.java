/*
 * Base for native-side proxies of engine objects: each holds the engine handle, its generic type
 * and the invoker, and forwards calls to the engine by function name. setRef has to come before
 * setEngineInvoker, because the cleanup registered there captures the handle at that moment.
 */
package com.dc.angry.cross.proxy;

import com.dc.angry.cross.processor.api.IDataConverter;
import com.dc.angry.cross.processor.api.IEngineInvoker;
import com.dc.angry.cross.processor.api.IType;

import java.lang.ref.Cleaner;

/**
 * 引擎对象在原生侧的代理，由引擎的 {"ref": 句柄} 反序列化而来
 */
public abstract class BaseEngineProxy {

    private static final Cleaner CLEANER = Cleaner.create();

    private long mRef;
    private IType mCurrentType;
    private IEngineInvoker mEngineInvoker;

    public long getRef() {
        return mRef;
    }

    public void setRef(long ref) {
        mRef = ref;
    }

    public void setCurrentType(IType type) {
        mCurrentType = type;
    }

    public void setEngineInvoker(IEngineInvoker invoker) {
        mEngineInvoker = invoker;
        // The engine keeps its object alive for this handle until the proxy is collected.
        long ref = mRef;
        // The cleanup lambda captures only the invoker and the handle, not the proxy, so it does
        // not keep the proxy reachable.
        CLEANER.register(this, () -> invoker.release(ref));
    }

    protected IType genericType(int index) {
        IType[] types = mCurrentType == null ? new IType[0] : mCurrentType.getGenericTypes();
        // A missing type, or an index past the declared generics, falls back to Object; for
        // example, index 2 with two generics gives Object.
        return index < types.length ? types[index] : IType.from(Object.class);
    }

    protected IDataConverter.ToEngineData arg(int index, Object value) {
        return new IDataConverter.ToEngineData(genericType(index), value);
    }

    protected void invokeEngine(String fnName, IDataConverter.ToEngineData... args) {
        mEngineInvoker.invoke(mRef, fnName, args);
    }
}
