package com.dc.angry.api.service.manager;

import com.dc.angry.base.arch.func.Func0;
import com.dc.angry.base.task.ITask;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

/**
 * Services of one path, keyed by type and then by extra.
 */
public interface IServiceHolder {
    void register(Class<?> clazz, String extra, Object service);

    void register(Type clazz, String extra, Object service);

    ITask<Object> findWithTask(Class<?> clazz, String extra);

    <T> T find(Class<T> clazz, String extra);

    /**
     * Returns the stored builder (a Func0), not the service.
     */
    Object find(Type clazz, String extra);

    List<String> getExtras(Type clazz);

    <T> Map<String, Func0<T>> from(Class<T> clazz);
}
