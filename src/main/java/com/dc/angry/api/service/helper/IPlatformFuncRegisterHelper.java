/*
 * Collects Corona and Unity platform functions through register calls, returns each kind as a
 * list, and offers clear().
 */
package com.dc.angry.api.service.helper;

import com.dc.angry.api.interfaces.platform.ICoronaFunc;
import com.dc.angry.api.interfaces.platform.IUnityFunc;

import java.util.List;

public interface IPlatformFuncRegisterHelper {
    void clear();

    void registerCoronaFunc(ICoronaFunc func);

    void registerUnityFunc(IUnityFunc func);

    List<ICoronaFunc> getAllCoronaFunc();

    List<IUnityFunc> getAllUnityFunc();
}
