/*
 * Declares onLoad and onStart hooks, plus lookups of a path's service holder or of a typed
 * service.
 */
package com.dc.angry.api.service.manager;

import com.dc.angry.base.config.IConfigManager;

public interface IServiceDispatcher {
    void onLoad(IConfigManager configManager);

    void onStart();

    IServiceHolder getServiceMgr(String path);

    <T> T findService(String path, Class<T> type, String extra);
}
