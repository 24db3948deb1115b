package com.dc.angry.base.task

import android.os.Handler
import com.dc.angry.base.arch.action.Action0
import com.dc.angry.base.arch.action.Action1
import com.dc.angry.base.arch.action.Action2
import com.dc.angry.base.arch.func.Func0
import com.dc.angry.base.arch.func.Func1
import com.dc.angry.base.task.api.CancelHandle
import com.dc.angry.base.task.api.CancelableHookAction
import com.dc.angry.base.task.api.HookAction
import com.dc.angry.base.task.api.IDisposable
import com.dc.angry.base.task.api.RetryFunc
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * A chain of steps that runs only when awaited; each await starts a separate run from the first
 * step. An error skips map, taskMap, hookMap and detect until a doOnError or retryWhen takes it.
 *
 * Some operators come twice: a Kotlin form (hidden from Java by @JvmSynthetic) and a Java form,
 * because javac cannot infer a step's result type from a lambda body and Kotlin cannot infer a
 * type argument that nothing constrains.
 */
open class Tasker<T> private constructor(private val body: (Run, IAwait<T>) -> Unit) {

    /**
     * R? keeps R non-null for a lambda whose result is nullable only by type, as a Java-declared
     * map would.
     */
    fun <R : Any> map(fn: Func1<R?, T>): Tasker<R> = step { _, value, out -> out.onSuccess(fn.call(value)) }

    fun <R> taskMap(fn: Func1<ITask<R>, T>): Tasker<R> = step { _, value, out -> fn.call(value).await(out) }

    /**
     * The step ends when [fn] completes the emitter, which may happen later on any thread.
     */
    @JvmSynthetic
    @JvmName("hookMapOf")
    fun <R> hookMap(fn: (T, IAwait<R>) -> Unit): Tasker<R> = step { _, value, out -> fn(value, out) }

    fun hookMap(fn: HookAction<T>): Hooked = Hooked(step { _, value, out -> fn.call(value, out) })

    fun hookMap(fn: CancelableHookAction<T>): Hooked = Hooked(step { run, value, out -> fn.call(value, out, run) })

    /**
     * On error, the task returned by [fn] decides the outcome: its value recovers, its error
     * goes on.
     */
    fun doOnError(fn: Func1<ITask<T>, Throwable>): Tasker<T> = doOnError(Throwable::class.java, fn)

    fun <E : Throwable> doOnError(type: Class<E>, fn: Func1<ITask<T>, E>): Tasker<T> = Tasker { run, down ->
        body(run, sink(run, down::onSuccess) { e ->
            if (type.isInstance(e)) guard(Once(run, down)) { fn.call(type.cast(e)).await(it) } else down.onError(e)
        })
    }

    fun retryWhen(fn: Func1<ITask<*>, Throwable>): Tasker<T> = retryWhen(RetryFunc { e, _ -> fn.call(e) })

    /**
     * On error, a succeeding task from [fn] runs the upstream again from its start; a failing one
     * ends the task with its error.
     */
    fun retryWhen(fn: RetryFunc): Tasker<T> = Tasker { run, down ->
        var retries = 0
        fun attempt() {
            body(run, sink(run, down::onSuccess) { e ->
                guard(Once<Any?>(run, sink(run, { attempt() }, down::onError))) { fn.call(e, retries++).await(it) }
            })
        }
        attempt()
    }

    /**
     * After each upstream success a succeeding task from [fn] runs the upstream again from its
     * start; only an error, from upstream or from [fn], ends the task.
     */
    fun repeatWithReset(fn: Func0<ITask<Any?>>): Tasker<T> = Tasker { run, down ->
        fun attempt() {
            body(run, sink(run, {
                guard(Once<Any?>(run, sink(run, { attempt() }, down::onError))) { fn.call().await(it) }
            }, down::onError))
        }
        attempt()
    }

    /**
     * [fn] gets each value and whether it equals the value this step saw last, as when the chain
     * runs again through a retry; a throw fails the task.
     */
    fun detect(fn: Action2<T, Boolean>): Tasker<T> {
        val last = AtomicReference<Any?>(Any())
        return step { _, value, out ->
            fn.call(value, last.getAndSet(value) == value)
            out.onSuccess(value)
        }
    }

    fun runOnSubThread(handler: Handler?): Tasker<T> = runOn(handler)

    fun runOnMainThread(handler: Handler?): Tasker<T> = runOn(handler)

    fun toError(e: Throwable): Tasker<Nothing> = step { _, _, out -> out.onError(e) }

    @JvmSynthetic
    @JvmName("toTaskOf")
    fun toTask(): ITask<T> = asTask()

    @Suppress("UNCHECKED_CAST")
    fun <R> toTask(): ITask<R> = asTask() as ITask<R>

    fun await(onSuccess: Action1<T>, onError: Action1<Throwable>) {
        val ok = onSuccess
        val fail = onError
        asTask().await(object : IAwait<T> {
            override fun onSuccess(value: T) = ok.call(value)
            override fun onError(e: Throwable?) = fail.call(e)
            override fun onSubscribe(disposable: IDisposable?) {}
        })
    }

    /**
     * Fire and forget: an error is dropped.
     */
    fun await(onSuccess: Action1<T>) = await(onSuccess, Action1 { })

    private fun asTask(): ITask<T> = ITask { awaiter ->
        val run = Run()
        awaiter.onSubscribe(run)
        body(run, Once(run, awaiter))
    }

    private fun <R> step(onValue: (Run, T, IAwait<R>) -> Unit): Tasker<R> = Tasker { run, down ->
        body(run, sink(run, { value -> guard(Once(run, down)) { onValue(run, value, it) } }, down::onError))
    }

    private fun runOn(handler: Handler?): Tasker<T> = Tasker { run, down ->
        fun post(r: () -> Unit) {
            if (handler == null) r() else handler.post(r)
        }
        body(run, sink(run, { value -> post { down.onSuccess(value) } }, { e -> post { down.onError(e) } }))
    }

    /**
     * What the Java form of hookMap returns: its value type is only known to the caller, so
     * taskMap here takes a function of whatever type the caller's function expects.
     */
    class Hooked internal constructor(tasker: Tasker<Any?>) : Tasker<Any?>(tasker.body) {
        @Suppress("UNCHECKED_CAST")
        fun <R, U> taskMap(fn: (U) -> ITask<R>): Tasker<R> = taskMap(Func1 { value: Any? -> fn(value as U) })
    }

    /**
     * An awaiter that ignores the outcome.
     */
    open class StubAwait<T> : IAwait<T> {
        override fun onSuccess(value: T) {}
        override fun onError(e: Throwable?) {}
        override fun onSubscribe(disposable: IDisposable?) {}
    }

    /**
     * One run of a chain: the disposable given to the awaiter and the cancel handle of hookMap.
     */
    private class Run : IDisposable, CancelHandle {
        private var actions: MutableList<Action0>? = ArrayList()

        val disposed: Boolean
            get() = synchronized(this) { actions == null }

        override fun action(onCancel: Action0) {
            if (synchronized(this) { actions?.add(onCancel) } == null) onCancel.call()
        }

        override fun dispose() {
            synchronized(this) { actions.also { actions = null } }?.forEach { it.call() }
        }
    }

    /**
     * The emitter of one step: passes on the first outcome only, and none once the run is
     * disposed.
     */
    private class Once<V>(private val run: Run, private val down: IAwait<V>) : IAwait<V> {
        private val done = AtomicBoolean()

        override fun onSuccess(value: V) {
            if (done.compareAndSet(false, true) && !run.disposed) down.onSuccess(value)
        }

        override fun onError(e: Throwable?) {
            if (done.compareAndSet(false, true) && !run.disposed) down.onError(e)
        }

        override fun onSubscribe(disposable: IDisposable?) = run.action { disposable?.dispose() }

        /**
         * A throw after the step completed came from further down the chain, so it goes on up.
         */
        fun fail(e: Throwable) {
            if (!done.compareAndSet(false, true)) throw e
            if (!run.disposed) down.onError(e)
        }
    }

    companion object {
        @JvmStatic
        fun <T> just(value: T): Tasker<T> = Tasker { _, down -> down.onSuccess(value) }

        /**
         * [supplier] runs each time the task runs; a throw fails the task.
         */
        @JvmStatic
        fun <T> just(supplier: Func0<T>): Tasker<T> = create { it.onSuccess(supplier.call()) }

        @JvmSynthetic
        @JvmName("justOf")
        fun <T> just(supplier: () -> T): Tasker<T> = just(Func0(supplier))

        /**
         * Succeeds with Unit, a placeholder every caller ignores; Kotlin callers take it as a
         * non-null Unit or Any.
         */
        @JvmStatic
        fun empty(): Tasker<Any?> = just<Any?>(Unit)

        @JvmSynthetic
        @JvmName("emptyOf")
        @Suppress("UNCHECKED_CAST")
        fun <T> empty(): Tasker<T> = just(Unit as T)

        @JvmStatic
        fun <T> from(task: ITask<T>): Tasker<T> = create { task.await(it) }

        @JvmStatic
        fun <T> from(factory: Func0<ITask<T>>): Tasker<T> = create { factory.call().await(it) }

        @JvmStatic
        fun <T> success(value: T): ITask<T> = just(value).asTask()

        @JvmStatic
        fun <T> error(e: Throwable): ITask<T> = Tasker<T> { _, down -> down.onError(e) }.asTask()

        private fun <T> create(source: (Once<T>) -> Unit): Tasker<T> = Tasker { run, down -> guard(Once(run, down), source) }

        private inline fun <V> guard(out: Once<V>, block: (Once<V>) -> Unit) {
            try {
                block(out)
            } catch (t: Throwable) {
                out.fail(t)
            }
        }

        private fun <V> sink(run: Run, ok: (V) -> Unit, fail: (Throwable?) -> Unit): IAwait<V> = object : IAwait<V> {
            override fun onSuccess(value: V) = ok(value)
            override fun onError(e: Throwable?) = fail(e)
            override fun onSubscribe(disposable: IDisposable?) = run.action { disposable?.dispose() }
        }
    }
}
