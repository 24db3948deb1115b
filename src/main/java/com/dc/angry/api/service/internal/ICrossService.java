package com.dc.angry.api.service.internal;

import com.dc.angry.api.interfaces.platform.IEnginePlatform;

public interface ICrossService {
    /**
     * Calls methodName on the object behind ref with the engine's string arguments; returns the
     * engine string of the result, or null for a void method.
     */
    String invoke(long ref, String methodName, String[] args) throws Throwable;

    void unRef(long ref);

    void setEngine(IEnginePlatform platform);

    String getObjNameByRef(long ref);
}
