/*
 * Forwards a one-argument action to the engine's call function, typing the argument by the proxy's
 * first generic type.
 */
package com.dc.angry.cross.proxy.action;

import com.dc.angry.base.arch.action.Action1;
import com.dc.angry.cross.proxy.BaseEngineProxy;

public class EngineAction1<T1> extends BaseEngineProxy implements Action1<T1> {

    @Override
    public void call(T1 t1) {
        invokeEngine("call", arg(0, t1));
    }
}
