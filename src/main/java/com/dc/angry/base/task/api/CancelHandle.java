package com.dc.angry.base.task.api;

import com.dc.angry.base.arch.action.Action0;

/**
 * Third argument of the three-argument hookMap.
 */
public interface CancelHandle {
    /**
     * Registers what to run when the task is disposed; runs it at once if it already was.
     */
    void action(Action0 onCancel);
}
