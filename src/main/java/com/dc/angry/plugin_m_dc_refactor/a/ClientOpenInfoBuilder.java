/*
 * Builds the launch report record. build returns a task whose supplier reads the Application, app
 * key, app version name, DC device id and OS release, and fills a fresh ClientOpenInfo with them.
 * open_times and open_time are left at 0 here; ClientOpenHelper.fillOpenTimes is the shown code
 * that sets them.
 */
package com.dc.angry.plugin_m_dc_refactor.a;

import android.app.Application;
import android.os.Build;

import com.dc.angry.api.service.external.IAppsFlyer;
import com.dc.angry.api.service.external.IDeviceService;
import com.dc.angry.api.service.external.IPackageService;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.base.task.ITask;
import com.dc.angry.base.task.Tasker;
import com.dc.angry.plugin_m_dc_refactor.api.IBigDataMonitor;
import com.dc.angry.utils.common.AppUtils;

/**
 * 组装启动上报信息
 */
public class ClientOpenInfoBuilder {
    private final IAndroidService mAndroidService;
    private final IDeviceService mDeviceService;
    private final IPackageService mPackageService;
    private final IAppsFlyer mAppsFlyer;

    public ClientOpenInfoBuilder(IAndroidService androidService, IDeviceService deviceService, IPackageService packageService, IAppsFlyer appsFlyer, ClientOpenHelper clientOpenHelper) {
        mAndroidService = androidService;
        mDeviceService = deviceService;
        mPackageService = packageService;
        mAppsFlyer = appsFlyer;
    }

    public ITask<IBigDataMonitor.ClientOpenInfo> build() {
        // The fields are read inside the supplier handed to Tasker.just, so they reflect the
        // services at the moment that supplier is invoked, not when build is called.
        return Tasker.<IBigDataMonitor.ClientOpenInfo>just(() -> {
            Application application = mAndroidService.getApplication();
            IBigDataMonitor.ClientOpenInfo info = new IBigDataMonitor.ClientOpenInfo();
            info.app_key = mPackageService.getAppKey();
            info.package_name = application.getPackageName();
            // getAppVersionName throws IllegalStateException if the own package is not found, and
            // that exception comes out of this supplier.
            info.app_version = AppUtils.getAppVersionName();
            info.device_id = mDeviceService.getDcDeviceId();
            info.os_version = Build.VERSION.RELEASE;
            // Only records whether an IAppsFlyer was passed to the constructor; no AppsFlyer call
            // is made.
            info.has_attribution = mAppsFlyer != null;
            return info;
        }).toTask();
    }
}
