/*
 * Log machine for broken-network logs: records go to a dump-only strategy, uploads add no ext
 * fields, and the upload count keeps the base default of no cap.
 */
package com.dc.angry.inner.log.type

import com.alibaba.fastjson.JSONObject
import com.dc.angry.api.service.internal.IBackendLogService.NetworkLogInfo
import com.dc.angry.inner.log.strategy.DumpOnlyLogStrategy
import com.dc.angry.inner.log.strategy.ILogMachineStrategy

internal class NetBrokenLogMachine : AbsLogMachine<NetworkLogInfo>() {

    override fun logType(): String {
        return "type_network_broken"
    }

    override fun initStrategy(): ILogMachineStrategy<NetworkLogInfo> {
        return DumpOnlyLogStrategy<NetworkLogInfo>(this)
    }

    override fun extArgs(): JSONObject {
        return JSONObject()
    }
}
