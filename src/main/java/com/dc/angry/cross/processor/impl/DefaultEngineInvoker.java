/*
 * Sends a call to an engine-side object. Each argument is turned into a string by
 * ProcessorDelegate.Instance, and the array goes to the engine platform given through setEngine,
 * which has to happen before any invoke.
 */
package com.dc.angry.cross.processor.impl;

import com.dc.angry.api.interfaces.platform.IEnginePlatform;
import com.dc.angry.cross.processor.api.IDataConverter;
import com.dc.angry.cross.processor.api.IEngineInvoker;
import com.dc.angry.utils.log.Agl;

/**
 * 引擎反射默认实现
 */
public class DefaultEngineInvoker implements IEngineInvoker {

    private IEnginePlatform engine;

    @Override
    public void invoke(long refID, String fnName, IDataConverter.ToEngineData... args) {
        String[] body = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            body[i] = ProcessorDelegate.Instance.toString(args[i]);
        }
        engine.invoke(refID, fnName, body);
    }

    @Override
    public void release(long reference) {
        // Releasing an engine-side reference only logs it here.
        Agl.d("[CROSS_MANAGER] 解除对引擎对象引用: " + reference);
    }

    @Override
    public void setEngine(IEnginePlatform engine) {
        this.engine = engine;
    }

}
