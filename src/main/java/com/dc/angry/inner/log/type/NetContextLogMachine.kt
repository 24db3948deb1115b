/*
 * Log machine for network context logs: unlike the broken-network type it uses a send-first
 * strategy, and it adds no ext fields and keeps the uncapped base upload limit.
 */
package com.dc.angry.inner.log.type

import com.alibaba.fastjson.JSONObject
import com.dc.angry.api.service.internal.IBackendLogService.NetworkContextLogInfo
import com.dc.angry.inner.log.strategy.ILogMachineStrategy
import com.dc.angry.inner.log.strategy.SendFirstLogStrategy

internal class NetContextLogMachine : AbsLogMachine<NetworkContextLogInfo>() {

    override fun logType(): String {
        return "type_network_context"
    }

    override fun initStrategy(): ILogMachineStrategy<NetworkContextLogInfo> {
        return SendFirstLogStrategy<NetworkContextLogInfo>(this)
    }

    override fun extArgs(): JSONObject {
        return JSONObject()
    }
}
