/*
 * Declares one review operation whose result arrives as an ITask of Boolean; the meaning of the
 * Boolean is left to the implementing class.
 */
package com.dc.angry.plugin_review_google;

import com.dc.angry.base.task.ITask;

public interface IReviewService {
    ITask<Boolean> review();
}
