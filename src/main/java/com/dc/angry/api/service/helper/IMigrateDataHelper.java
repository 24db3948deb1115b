/*
 * Declares one asynchronous call over a cache directory that yields an integer.
 */
package com.dc.angry.api.service.helper;

import com.dc.angry.base.task.ITask;

public interface IMigrateDataHelper {
    ITask<Integer> migrateCache(String cacheDir);
}
