/*
 * Forwards a two-argument action to the engine's call function, typing each argument by the
 * proxy's generic type at the same position.
 */
package com.dc.angry.cross.proxy.action;

import com.dc.angry.base.arch.action.Action2;
import com.dc.angry.cross.proxy.BaseEngineProxy;

public class EngineAction2<T1, T2> extends BaseEngineProxy implements Action2<T1, T2> {

    @Override
    public void call(T1 t1, T2 t2) {
        invokeEngine("call", arg(0, t1), arg(1, t2));
    }
}
