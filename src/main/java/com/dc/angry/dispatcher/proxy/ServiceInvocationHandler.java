/*
 * Dynamic-proxy handler that calls the same method on one target object. It unwraps
 * InvocationTargetException so callers of the proxy see the target's own exception, not the
 * reflective wrapper.
 */
package com.dc.angry.dispatcher.proxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 服务接口代理，所有调用转给实际服务
 */
public class ServiceInvocationHandler implements InvocationHandler {

    private final Object mTarget;

    public ServiceInvocationHandler(Object target) {
        mTarget = target;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(mTarget, args);
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        }
    }
}
