/*
 * Device identity and environment readings as plain strings, two ids among them, plus one
 * asynchronous permission request whose answer arrives through an Action1 callback.
 */
package com.dc.angry.api.service.external;

import com.dc.angry.base.arch.action.Action1;

import java.util.List;

public interface IDeviceService {
    String getDcDeviceId();

    String getEngineDeviceId();

    String getDeviceType();

    String getDeviceOs();

    String getDeviceLanguage();

    String getDeviceLanguageCode();

    String getDeviceCountryCode();

    String getOsVersion();

    String getNetworkType();

    /**
     * result gets true only when every permission is granted.
     */
    void requestPermission(List<String> permissions, Action1<Boolean> result);
}
