/*
 * Holds the app key and engine language read from package_config, plus a flag that turns true once
 * onStart runs. The engine language falls back to the device language when the config leaves it
 * unset.
 */
package com.dc.angry.inner.service.external;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.service.external.IDeviceService;
import com.dc.angry.api.service.external.IPackageService;
import com.dc.angry.api.service.internal.IPackageInnerService;
import com.dc.angry.base.apt.ano.FindService;
import com.dc.angry.base.apt.ano.ServiceProvider;
import com.dc.angry.base.apt.ano.ServiceProviders;
import com.dc.angry.base.config.ConfigName;

@ServiceProviders({
        @ServiceProvider(IPackageService.class),
        @ServiceProvider(IPackageInnerService.class)
})
public class PackageService implements IPackageService, IPackageInnerService {

    @FindService
    IDeviceService mDeviceService;

    private String mAppKey;
    private String mEngineLanguage;
    // volatile, so a thread polling isInitialized sees the write made by onStart.
    private volatile boolean mInitialized = false;

    void onLoad(@ConfigName("package_config") JSONObject config) {
        mAppKey = config.getString("app_key");
        mEngineLanguage = config.getString("engine_language");
    }

    void onStart() {
        mInitialized = true;
    }

    @Override
    public String getAppKey() {
        return mAppKey;
    }

    @Override
    public boolean isInitialized() {
        return mInitialized;
    }

    @Override
    public String getEngineLanguage() {
        // Null and empty both fall back; e.g. a config without engine_language on a zh-CN device
        // yields "zh-cn".
        if (TextUtils.isEmpty(mEngineLanguage)) {
            return mDeviceService.getDeviceLanguage();
        }
        return mEngineLanguage;
    }
}
