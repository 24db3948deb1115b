/*
 * Hands out long handles for native objects, drops them, and looks them up as engine data.
 */
package com.dc.angry.cross.processor.api;

/**
 * 原生对象引用管理
 */
public interface IReferenceManager {

    long ref(IType type, Object obj);

    void unRef(long reference);

    IDataConverter.ToEngineData get(long reference);

    void release();
}
