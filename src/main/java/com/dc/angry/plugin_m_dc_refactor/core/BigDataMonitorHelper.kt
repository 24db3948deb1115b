/*
 * Builds analytics payloads for app opens and for custom events, and hands each one to
 * AKLogger.doMonitor. An app open runs as a chain: the client-open info is built, the stored open
 * counter is raised, the open count is filled in, and the result is reported. If any step fails,
 * the error's stack trace is logged instead. Custom events go straight from their builder to the
 * logger.
 */
package com.dc.angry.plugin_m_dc_refactor.core

import android.util.Log
import com.dc.angry.abstraction.impl.log.AKLogger
import com.dc.angry.api.service.external.IAppsFlyer
import com.dc.angry.api.service.external.IDeviceService
import com.dc.angry.api.service.external.IPackageService
import com.dc.angry.api.service.internal.IAndroidService
import com.dc.angry.base.task.Tasker
import com.dc.angry.plugin_m_dc_refactor.a.ClientOpenHelper
import com.dc.angry.plugin_m_dc_refactor.a.ClientOpenInfoBuilder
import com.dc.angry.plugin_m_dc_refactor.a.CustomEventInfoBuilder
import com.dc.angry.plugin_m_dc_refactor.api.IBigDataMonitor
import com.dc.angry.utils.common.SPUtils

class BigDataMonitorHelper(
    deviceService: IDeviceService,
    androidService: IAndroidService,
    flyer: IAppsFlyer?,
    packageService: IPackageService,
    private val clientOpenHelper: ClientOpenHelper
) {
    /**
     * Both builders are created once, when the helper is constructed, so they keep the app key and
     * services passed in at that time; later calls only invoke the bound build methods.
     */
    private val customInfoFunction =
        CustomEventInfoBuilder(
            packageService.appKey,
            deviceService
        )::build
    private val clientOpenInfoFunction =
        ClientOpenInfoBuilder(
            androidService,
            deviceService,
            packageService,
            flyer,
            clientOpenHelper
        )::build

    /**
     * clientOpenInfoFunction is called as the argument to Tasker.from, so it runs at once on the
     * calling thread; the map and await steps then work on what it returns.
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
        // The counter defaults to 1 when absent, so the first open stores 2, the next stores 3,
        // and so on. The new value is written before fillOpenTimes is called on the info.
        val openTimes = SPUtils.getInstance().getInt("open_times", 1)
        SPUtils.getInstance().put("open_times", openTimes + 1)
        return clientOpenHelper.fillOpenTimes(clientOpenInfo)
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
