/*
 * Builds one instance lazily with double-checked locking: the volatile field lets later calls skip
 * the lock, and the second check inside the lock stops two threads from both running the factory.
 * A null result is not cached.
 */
package com.dc.angry.base.global;

import com.dc.angry.base.arch.func.Func0;

/**
 * Creates the instance on first use and hands out that same instance afterwards.
 */
public class InstanceProvider<T> {
    private final Func0<T> mFactory;
    private volatile T mInstance;

    public InstanceProvider(Func0<T> factory) {
        mFactory = factory;
    }

    public T getSingleTon() {
        T instance = mInstance;
        if (instance == null) {
            synchronized (this) {
                instance = mInstance;
                if (instance == null) {
                    instance = mFactory.call();
                    mInstance = instance;
                }
            }
        }
        return instance;
    }
}
