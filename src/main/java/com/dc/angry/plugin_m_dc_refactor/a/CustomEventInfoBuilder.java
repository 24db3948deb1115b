/*
 * Wraps a caller's tag and payload into a CustomEventInfo stamped with the app key given at
 * construction, the current DC device id and the current time in epoch milliseconds.
 */
package com.dc.angry.plugin_m_dc_refactor.a;

import com.dc.angry.api.service.external.IDeviceService;
import com.dc.angry.plugin_m_dc_refactor.api.IBigDataMonitor;

import java.util.Map;

/**
 * 组装自定义上报信息
 */
public class CustomEventInfoBuilder {
    private final String mAppKey;
    private final IDeviceService mDeviceService;

    public CustomEventInfoBuilder(String appKey, IDeviceService deviceService) {
        mAppKey = appKey;
        mDeviceService = deviceService;
    }

    public IBigDataMonitor.CustomEventInfo build(String msgTag, Map<String, Object> data) {
        IBigDataMonitor.CustomEventInfo info = new IBigDataMonitor.CustomEventInfo();
        info.app_key = mAppKey;
        info.device_id = mDeviceService.getDcDeviceId();
        info.msg_tag = msgTag;
        // The map reference is stored as given, so later changes by the caller show up in this
        // record.
        info.data = data;
        info.time = System.currentTimeMillis();
        return info;
    }
}
