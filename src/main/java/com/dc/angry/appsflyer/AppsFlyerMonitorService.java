/*
 * Registers one class as the "appsflyer" monitor and plugin-info service and as IAppsFlyer,
 * forwarding its calls to the AppsFlyer SDK singleton. onLoad stores dev_key from the
 * appsflyer_config section, and onStart passes it to the SDK's start. onLoad must therefore run
 * before onStart, or start receives a null key. Every SDK call reads the application or context
 * from the Android service injected through @FindService.
 */
package com.dc.angry.appsflyer;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.appsflyer.AppsFlyerLib;
import com.dc.angry.api.service.external.IAppsFlyer;
import com.dc.angry.api.service.external.IMonitorService;
import com.dc.angry.api.service.external.IPluginUniqueService;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.base.apt.ano.FindService;
import com.dc.angry.base.apt.ano.ServiceProvider;
import com.dc.angry.base.apt.ano.ServiceProviders;
import com.dc.angry.base.config.ConfigName;
import com.dc.angry.utils.log.Agl;

import java.util.HashMap;
import java.util.Map;

@ServiceProviders({
        @ServiceProvider(value = IMonitorService.class, extra = "appsflyer"),
        @ServiceProvider(value = IPluginUniqueService.class, extra = "appsflyer"),
        @ServiceProvider(value = IAppsFlyer.class)
})
public class AppsFlyerMonitorService implements IAppsFlyer, IPluginUniqueService {

    @FindService
    IAndroidService mAndroidService;

    private String mDevKey;

    void onLoad(@ConfigName("appsflyer_config") JSONObject config) {
        // A missing config leaves mDevKey null instead of throwing.
        mDevKey = config == null ? null : config.getString("dev_key");
    }

    void onStart() {
        AppsFlyerLib.getInstance().start(mAndroidService.getApplication(), mDevKey);
    }

    @Override
    public void doMonitor(String trackName, String trackId, JSONObject extra) {
        Agl.d("AppsFlyerMonitorService doMonitor trackName = %s, trackId = %s", trackName, trackId);
        Map<String, Object> values = new HashMap<>();
        if (extra != null) {
            // Extra entries are copied before track_id is added, so a non-empty trackId replaces
            // any track_id that extra carried.
            values.putAll(extra);
        }
        // A null or empty trackId adds nothing. For example, trackId "" keeps extra's own
        // track_id, if it has one.
        if (!TextUtils.isEmpty(trackId)) {
            values.put("track_id", trackId);
        }
        AppsFlyerLib.getInstance().logEvent(mAndroidService.getContext(), trackName, values);
    }

    @Override
    public Map<String, String> getPluginExtraInfo() {
        Map<String, String> info = new HashMap<>();
        // The value may be null when onLoad got no config.
        info.put("dev_key", mDevKey);
        info.put("appsflyer_id", AppsFlyerLib.getInstance().getAppsFlyerUID(mAndroidService.getContext()));
        return info;
    }
}
