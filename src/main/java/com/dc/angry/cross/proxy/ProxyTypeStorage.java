/*
 * Maps engine-facing interfaces to the proxy classes that DefaultConverter.toValue builds from
 * JSON when a value of that interface type arrives from the engine. The defaults cover tasks,
 * awaits, the Action0 to Action5 callbacks and the push listener.
 */
package com.dc.angry.cross.proxy;

import com.dc.angry.api.service.external.IPushService;
import com.dc.angry.base.arch.action.Action0;
import com.dc.angry.base.arch.action.Action1;
import com.dc.angry.base.arch.action.Action2;
import com.dc.angry.base.arch.action.Action3;
import com.dc.angry.base.arch.action.Action4;
import com.dc.angry.base.arch.action.Action5;
import com.dc.angry.base.task.IAwait;
import com.dc.angry.base.task.ITask;
import com.dc.angry.cross.proxy.action.EngineAction0;
import com.dc.angry.cross.proxy.action.EngineAction1;
import com.dc.angry.cross.proxy.action.EngineAction2;
import com.dc.angry.cross.proxy.action.EngineAction3;
import com.dc.angry.cross.proxy.action.EngineAction4;
import com.dc.angry.cross.proxy.action.EngineAction5;
import com.dc.angry.cross.proxy.other.EnginePushListener;
import com.dc.angry.cross.proxy.task.EngineAwait;
import com.dc.angry.cross.proxy.task.EngineTask;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * 代理类型存储
 */
public class ProxyTypeStorage {

    /**
     * Declared before the static block so the map already exists when the defaults are put.
     */
    private static Map<Type, Type> proxyTypeMap = new HashMap<>();

    /**
     * The generic bound makes the compiler check that impl implements proxy. A later put for the
     * same interface replaces the earlier class.
     */
    public static <T> void put(Class<T> proxy, Class<? extends T> impl) {
        proxyTypeMap.put(proxy, impl);
    }

    /**
     * Lookup is by exact key and returns null for an unregistered type.
     */
    public static Type get(Type proxy) {
        return proxyTypeMap.get(proxy);
    }

    static {
        put(ITask.class, EngineTask.class);
        put(IAwait.class, EngineAwait.class);

        put(Action0.class, EngineAction0.class);
        put(Action1.class, EngineAction1.class);
        put(Action2.class, EngineAction2.class);
        put(Action3.class, EngineAction3.class);
        put(Action4.class, EngineAction4.class);
        put(Action5.class, EngineAction5.class);

        put(IPushService.IPushListener.class, EnginePushListener.class);
    }

}
