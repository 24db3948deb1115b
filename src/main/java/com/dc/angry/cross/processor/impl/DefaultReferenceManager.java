/*
 * Keeps the native objects that the engine refers to by numeric id, handing out ids from a
 * counter, with every access holding the instance lock.
 */
package com.dc.angry.cross.processor.impl;

import com.dc.angry.cross.preset.INativePreset;
import com.dc.angry.cross.preset.PresetObject;
import com.dc.angry.cross.processor.api.IDataConverter;
import com.dc.angry.cross.processor.api.IReferenceManager;
import com.dc.angry.cross.processor.api.IType;
import com.dc.angry.utils.log.Agl;

import java.util.HashMap;
import java.util.Map;

/**
 * 对象引用默认实现
 */
class DefaultReferenceManager implements IReferenceManager {

    private Map<Long, IDataConverter.ToEngineData> objectReg = new HashMap<>(); // 对象注册
    /**
     * Ids start at -1, so the preset object registered in the constructor gets -1 and later
     * objects get 0, 1, 2 and so on.
     */
    private long currentRef = -1;

    DefaultReferenceManager() {
        ref(IType.from(INativePreset.class), new PresetObject());
    }

    @Override
    public synchronized long ref(IType type, Object obj) {
        IDataConverter.ToEngineData data = new IDataConverter.ToEngineData(type, obj);
        data.passType = IDataConverter.PassType.REFERENCE;
        objectReg.put(currentRef, data);
        // Returns the value from before the increment, which is the key just stored.
        return currentRef++;
    }

    @Override
    public synchronized void unRef(long reference) {
        Agl.d("[CROSS_MANAGER] 解除对原生对象引用: " + reference);
        // Id -1 is never removed, so the preset object stays reachable.
        if (reference == -1) {
            return;
        }
        objectReg.remove(reference);
    }

    @Override
    public synchronized IDataConverter.ToEngineData get(long reference) {
        return objectReg.get(reference);
    }

    @Override
    public synchronized void release() {
        // Resetting to -1 before re-registering puts the preset back at id -1 after the clear.
        currentRef = -1;
        objectReg.clear();
        ref(IType.from(INativePreset.class), new PresetObject());
    }

}
