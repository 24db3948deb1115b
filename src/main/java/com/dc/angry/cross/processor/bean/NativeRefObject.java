/*
 * Immutable carrier of one native handle, exposed through a getter so it can be serialized for the
 * engine.
 */
package com.dc.angry.cross.processor.bean;

/**
 * 发给引擎的原生对象句柄，序列化为 {"ref": id}
 */
public class NativeRefObject {

    private final long ref;

    public NativeRefObject(long ref) {
        this.ref = ref;
    }

    public long getRef() {
        return ref;
    }
}
