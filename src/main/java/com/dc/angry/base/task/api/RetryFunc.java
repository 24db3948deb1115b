package com.dc.angry.base.task.api;

import com.dc.angry.base.task.ITask;

/**
 * The two-argument retryWhen: gets the error and how many retries ran before; a succeeding task
 * retries, a failing one ends with its error.
 */
public interface RetryFunc {
    ITask<?> call(Throwable e, Integer retryTimes);
}
