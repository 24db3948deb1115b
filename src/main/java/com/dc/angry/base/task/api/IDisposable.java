package com.dc.angry.base.task.api;

/**
 * Handed to an awaiter when a task starts; disposing stops the run and fires its cancel actions.
 */
public interface IDisposable {
    void dispose();
}
