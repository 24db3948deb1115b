package com.dc.angry.base.task;

import com.dc.angry.base.task.api.IDisposable;

/**
 * Receives the outcome of a task: one onSuccess or one onError, possibly later and on any
 * thread.
 */
public interface IAwait<T> {
    void onSuccess(T value);

    void onError(Throwable e);

    void onSubscribe(IDisposable disposable);
}
