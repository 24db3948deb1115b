package com.dc.angry.base.task

/**
 * A task that does nothing until awaited; each await starts a separate run.
 */
fun interface ITask<out T> {
    fun await(awaiter: IAwait<@UnsafeVariance T>)
}
