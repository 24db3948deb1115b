/*
 * Registers a provider for IBigDataMonitorService that builds a BigDataMonitorHelper only once the
 * application-create event fires. The injected services must be set before onServiceStart, because
 * that subscription reads them. After that, each protocol-agree event schedules an app-open
 * report, and doMonitor forwards custom events to the helper. A doMonitor call made before the
 * helper exists throws, because monitorHelper is lateinit.
 */
package com.dc.angry.plugin_m_dc_refactor.core

import android.text.TextUtils
import com.alibaba.fastjson.JSONObject
import com.alibaba.fastjson.annotation.JSONCreator
import com.dc.angry.abstraction.impl.log.operator.LaunchEventDelegate
import com.dc.angry.api.service.IServiceLifecycle
import com.dc.angry.api.service.external.IAppsFlyer
import com.dc.angry.api.service.external.IBigDataMonitorService
import com.dc.angry.api.service.external.IDeviceService
import com.dc.angry.api.service.external.IPackageService
import com.dc.angry.api.service.internal.IAndroidService
import com.dc.angry.base.apt.ano.ServiceProvider
import com.dc.angry.plugin_m_dc_refactor.a.ClientOpenHelper
import com.dc.angry.utils.common.DeviceUtil
import com.dc.angry.utils.common.UIHandler
import com.dc.angry.utils.log.Agl

@ServiceProvider(IBigDataMonitorService::class)
class BigDataMonitorService :
    IServiceLifecycle<BigDataMonitorService.Config>,
    IBigDataMonitorService {

    lateinit var deviceService: IDeviceService

    lateinit var androidService: IAndroidService

    @JvmField
    var appsFlyer: IAppsFlyer? = null

    lateinit var packageService: IPackageService

    private lateinit var monitorHelper: BigDataMonitorHelper

    /**
     * Carries no settings; its no-argument creator lets fastjson build it, and onServiceLoad
     * ignores it.
     */
    class Config @JSONCreator constructor()

    override fun onServiceLoad(config: Config) {
    }

    override fun onServiceStart() {

        androidService.lifeCycle.onApplicationCreate.subscribe {

            val helper = BigDataMonitorHelper(
                deviceService,
                androidService,
                appsFlyer,
                packageService,
                ClientOpenHelper()
            )
            // The callback captures the local helper, not the field, and posts the app-open report
            // through UIHandler with a delay of 30. Every agree event posts another report.
            androidService.lifeCycle.onAgreeProtocol.subscribe { mock ->
                UIHandler.postDelay({
                    Agl.i("Sensitive information BigDataMonitorService onAgreeProtocol()  mock = %s", mock)
                    helper.monitorOfAppOpen()
                }, 30)
            }
            monitorHelper = helper

            // Runs only in the main process and only when the device id is null or empty. The
            // event goes through the helper's custom path under the tag client_sdk_event, with a
            // payload that is a JSON string holding the UUID.
            if (LaunchEventDelegate.isMainProcess(androidService.application)
                && TextUtils.isEmpty(deviceService.dcDeviceId)) {
                // No device id yet: report a pre-protocol event keyed by the local UUID
                hashMapOf("event_name" to "before_protocol", "event_payload" to JSONObject().also { jo ->
                    jo.put("uuid", DeviceUtil.getUUID())
                }.toJSONString()).run {
                    Agl.d("protocol client_sdk_event-before_protocol")
                    helper.monitor("client_sdk_event", this)
                }
            }
        }
    }

    /**
     * Uses whatever helper the application-create callback last stored.
     */
    override fun doMonitor(msgTag: String, extra: Map<String, Any>) {
        monitorHelper.monitor(msgTag, extra)
    }

    override fun onServiceUnload() {
    }
}
