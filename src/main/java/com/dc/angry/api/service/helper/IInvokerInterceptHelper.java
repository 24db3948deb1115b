package com.dc.angry.api.service.helper;

import com.dc.angry.api.aop.interfaces.IInvokeHandler;

public interface IInvokerInterceptHelper {
    void handleInfoBeforeInvoke(IInvokeHandler.InvokeContext context);

    /**
     * Also runs when the call threw; context.exception then holds the error.
     */
    void handleInfoAfterInvoke(IInvokeHandler.InvokeContext context);
}
