/*
 * Forwards a three-argument action to the engine's call function, typing each argument by the
 * proxy's generic type at the same position, Object when absent.
 */
package com.dc.angry.cross.proxy.action;

import com.dc.angry.base.arch.action.Action3;
import com.dc.angry.cross.proxy.BaseEngineProxy;

public class EngineAction3<T1, T2, T3> extends BaseEngineProxy implements Action3<T1, T2, T3> {

    @Override
    public void call(T1 t1, T2 t2, T3 t3) {
        invokeEngine("call", arg(0, t1), arg(1, t2), arg(2, t3));
    }
}
