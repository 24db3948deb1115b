/*
 * Forwards an action that takes no arguments to the engine object's call function through the
 * shared proxy base.
 */
package com.dc.angry.cross.proxy.action;

import com.dc.angry.base.arch.action.Action0;
import com.dc.angry.cross.proxy.BaseEngineProxy;

public class EngineAction0 extends BaseEngineProxy implements Action0 {

    @Override
    public void call() {
        invokeEngine("call");
    }
}
