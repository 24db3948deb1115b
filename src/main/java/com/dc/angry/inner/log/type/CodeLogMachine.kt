/*
 * Log machine for code logs: records go through a dump-only strategy, extArgs adds nothing to the
 * ext block, and one upload holds at most 60 records.
 */
package com.dc.angry.inner.log.type

import com.alibaba.fastjson.JSONObject
import com.dc.angry.api.service.internal.IBackendLogService.CodeLogInfo
import com.dc.angry.inner.log.strategy.DumpOnlyLogStrategy
import com.dc.angry.inner.log.strategy.ILogMachineStrategy

internal class CodeLogMachine : AbsLogMachine<CodeLogInfo>() {

    override fun limitUploadCount(): Long {
        return 60  // 注意！这里1个代表一条code log数据
    }

    /**
     * Also the file-name prefix and the log_type field of every upload.
     */
    override fun logType(): String {
        DumpOnlyLogStrategy<CodeLogInfo>(this)
        return "type_code"
    }

    override fun initStrategy(): ILogMachineStrategy<CodeLogInfo> {
        return DumpOnlyLogStrategy<CodeLogInfo>(this)
    }

    override fun extArgs(): JSONObject {
        return JSONObject()
    }
}
