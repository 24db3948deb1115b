/*
 * Forwards a four-argument action to the engine's call function; argument n is typed by generic
 * type n, or by Object when the proxy has fewer generics.
 */
package com.dc.angry.cross.proxy.action;

import com.dc.angry.base.arch.action.Action4;
import com.dc.angry.cross.proxy.BaseEngineProxy;

public class EngineAction4<T1, T2, T3, T4> extends BaseEngineProxy implements Action4<T1, T2, T3, T4> {

    @Override
    public void call(T1 t1, T2 t2, T3 t3, T4 t4) {
        invokeEngine("call", arg(0, t1), arg(1, t2), arg(2, t3), arg(3, t4));
    }
}
