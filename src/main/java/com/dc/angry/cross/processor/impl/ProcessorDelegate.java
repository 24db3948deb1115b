/*
 * Serves as the process-wide entry point for cross-side work: one shared instance forwards
 * conversion, reference bookkeeping and engine calls to three default implementations. The
 * defaults call back through Instance themselves, so the converter registers references here and
 * the invoker converts its arguments here.
 */
package com.dc.angry.cross.processor.impl;

import com.dc.angry.api.aop.ano.BaseMonitor;
import com.dc.angry.api.interfaces.platform.IEnginePlatform;
import com.dc.angry.cross.processor.api.IDataConverter;
import com.dc.angry.cross.processor.api.IEngineInvoker;
import com.dc.angry.cross.processor.api.IReferenceManager;
import com.dc.angry.cross.processor.api.IType;

/**
 * 跨端处理器，代理实现
 */
public final class ProcessorDelegate implements IDataConverter, IReferenceManager, IEngineInvoker {

    public static ProcessorDelegate Instance = new ProcessorDelegate();

    private IDataConverter converter;
    @BaseMonitor
    private IReferenceManager referenceManager;
    private IEngineInvoker engineInvoker;

    /**
     * All three delegates exist as soon as Instance is initialized, but setEngine still has to be
     * called before invoke can reach the engine.
     */
    private ProcessorDelegate() {
        converter = new DefaultConverter();
        referenceManager = new DefaultReferenceManager();
        engineInvoker = new DefaultEngineInvoker();
    }

    //---------------------- IDataConverter ----------------------

    @Override
    public String toString(ToEngineData obj) {
        return converter.toString(obj);
    }

    @Override
    public Object toValue(IType type, String s) {
        return converter.toValue(type, s);
    }

    //---------------------- IEngineInvoker ----------------------

    @Override
    public void invoke(long objID, String fnName, ToEngineData... arrayData) {
        engineInvoker.invoke(objID, fnName, arrayData);
    }

    /**
     * release(long) goes to the engine invoker, which only logs. release() below instead clears
     * and reseeds the native reference table.
     */
    @Override
    public void release(long reference) {
        engineInvoker.release(reference);
    }

    @Override
    public void setEngine(IEnginePlatform engine) {
        engineInvoker.setEngine(engine);
    }

    //---------------------- IReferenceManager ----------------------

    @Override
    public long ref(IType type, Object obj) {
        return referenceManager.ref(type, obj);
    }

    @Override
    public void unRef(long reference) {
        referenceManager.unRef(reference);
    }

    @Override
    public ToEngineData get(long reference) {
        return referenceManager.get(reference);
    }

    @Override
    public void release() {
        referenceManager.release();
    }

}
