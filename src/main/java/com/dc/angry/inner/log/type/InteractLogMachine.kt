/*
 * Log machine for interaction logs: a dump-only strategy, an empty ext block, and up to 120
 * records per upload, twice the code-log limit.
 */
package com.dc.angry.inner.log.type

import com.alibaba.fastjson.JSONObject
import com.dc.angry.api.service.internal.IBackendLogService.InteractionLogInfo
import com.dc.angry.inner.log.strategy.DumpOnlyLogStrategy
import com.dc.angry.inner.log.strategy.ILogMachineStrategy

internal class InteractLogMachine : AbsLogMachine<InteractionLogInfo>() {

    /**
     * Also the file-name prefix and upload log_type.
     */
    override fun logType(): String {
        return "type_interaction"
    }

    override fun initStrategy(): ILogMachineStrategy<InteractionLogInfo> {
        return DumpOnlyLogStrategy<InteractionLogInfo>(this)
    }

    override fun extArgs(): JSONObject {
        return JSONObject()
    }

    override fun limitUploadCount(): Long {
        return 120L    // 注意！这里1个代表一条interaction log数据
    }
}
