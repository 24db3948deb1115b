package com.dc.angry.api.aop.interfaces;

import java.lang.reflect.Method;

public interface IInvokeHandler {

    /**
     * One engine call: the method, its receiver and arguments, and after the call its return value
     * or exception.
     */
    class InvokeContext {
        public Method method;
        public Object object;
        public Object[] params;
        public Object returnValue;
        public Throwable exception;
        public Object delegateObject;

        public InvokeContext(Method method, Object object, Object[] params) {
            this.method = method;
            this.object = object;
            this.params = params;
        }
    }

    /**
     * A synchronous method's own failure; code and info reach the engine as plugin code and
     * message.
     */
    class SyncMethodException extends RuntimeException {
        private final int mCode;
        private final String mInfo;

        public SyncMethodException(int code, String info) {
            super(info);
            mCode = code;
            mInfo = info;
        }

        public int getCode() {
            return mCode;
        }

        public String getInfo() {
            return mInfo;
        }
    }
}
