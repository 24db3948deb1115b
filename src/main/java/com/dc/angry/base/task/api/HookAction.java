package com.dc.angry.base.task.api;

import com.dc.angry.base.arch.action.Action2;
import com.dc.angry.base.task.IAwait;

/**
 * The two-argument hookMap step as Java sees it. The emitter is a raw IAwait because Java cannot
 * infer the step's result type from a lambda body; callers hand it on as the IAwait they need.
 */
@SuppressWarnings("rawtypes")
public interface HookAction<T> extends Action2<T, IAwait> {
}
