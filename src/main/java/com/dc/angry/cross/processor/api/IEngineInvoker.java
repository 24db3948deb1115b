/*
 * Calls a named function on an engine object identified by a handle, releases handles, and is
 * bound to an engine platform.
 */
package com.dc.angry.cross.processor.api;

import com.dc.angry.api.interfaces.platform.IEnginePlatform;

/**
 * 调用引擎侧对象
 */
public interface IEngineInvoker {

    void invoke(long refID, String fnName, IDataConverter.ToEngineData... args);

    void release(long reference);

    void setEngine(IEnginePlatform engine);
}
