package com.dc.angry.inner.log.type

import com.alibaba.fastjson.JSONObject
import com.dc.angry.api.service.internal.IBackendLogService.CodeLogInfo
import com.dc.angry.inner.log.strategy.DumpOnlyLogStrategy
import com.dc.angry.inner.log.strategy.ILogMachineStrategy

/**
 * Code logs are tagged type_code, carry no extra ext fields and are capped at 60 entries per
 * upload.
 */
internal class CodeLogMachine : AbsLogMachine<CodeLogInfo>() {

    override fun limitUploadCount(): Long {
        return 60  // 注意！这里1个代表一条code log数据
    }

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
