package com.dc.angry.base.task.api;

import com.dc.angry.base.arch.action.Action3;
import com.dc.angry.base.task.IAwait;

/**
 * The three-argument hookMap step: value, raw emitter (see {@link HookAction}) and cancel handle.
 */
@SuppressWarnings("rawtypes")
public interface CancelableHookAction<T> extends Action3<T, IAwait, CancelHandle> {
}
