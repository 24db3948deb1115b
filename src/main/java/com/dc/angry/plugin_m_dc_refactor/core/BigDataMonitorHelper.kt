package com.dc.angry.plugin_m_dc_refactor.core

import android.util.Log
import com.dc.angry.abstraction.impl.log.AKLogger
import com.dc.angry.api.service.external.IAppsFlyer
import com.dc.angry.api.service.external.IDeviceService
import com.dc.angry.api.service.external.IPackageService
import com.dc.angry.api.service.internal.IAndroidService
import com.dc.angry.base.task.Tasker
import com.dc.angry.plugin_m_dc_refactor.a.a
import com.dc.angry.plugin_m_dc_refactor.a.b
import com.dc.angry.plugin_m_dc_refactor.a.c
import com.dc.angry.plugin_m_dc_refactor.api.IBigDataMonitor
import com.dc.angry.utils.common.SPUtils

class BigDataMonitorHelper(
    deviceService: IDeviceService,
    androidService: IAndroidService,
    flyer: IAppsFlyer?,
    packageService: IPackageService,
    private val clientOpenHelper: a
) {
    /**
     * Both reference helpers are created once with the constructor arguments, so each report
     * reuses the same captured services.
     */
    private val customInfoFunction =
        c(
            packageService.appKey,
            deviceService
        )::a
    private val clientOpenInfoFunction =
        b(
            androidService,
            deviceService,
            packageService,
            flyer,
            clientOpenHelper
        )::a

    /**
     * Chain order is build info, bump the open counter, then report; a failure anywhere is only
     * logged, never rethrown.
     */
    fun monitorOfAppOpen() {
        Tasker.from(clientOpenInfoFunction())
            .map {
                recordOpenTimes(it)
            }
            .await({
                doMonitor(it)
            }) {
                logError(it)
            }
    }

    private fun recordOpenTimes(clientOpenInfo: IBigDataMonitor.ClientOpenInfo): IBigDataMonitor.ClientOpenInfo {
        // A missing counter reads as 1, and each open stores one more: the first open reads 1 and
        // writes 2. The bump happens before reporting, so it stays even if reporting fails.
        val openTimes = SPUtils.getInstance().getInt("open_times", 1)
        SPUtils.getInstance().put("open_times", openTimes + 1)
        return clientOpenHelper.b(clientOpenInfo)
    }

    private fun doMonitor(clientOpenInfo: IBigDataMonitor.ClientOpenInfo) {
        AKLogger.doMonitor(clientOpenInfo)
    }

    private fun logError(throwable: Throwable) {
        AKLogger.info("BigDataMonitorHelper monitorOfAppOpen: ${Log.getStackTraceString(throwable)}")
    }

    fun monitor(msgTag: String, data: Map<String, Any>) {
        AKLogger.doMonitor(customInfoFunction(msgTag, data))
    }
}
