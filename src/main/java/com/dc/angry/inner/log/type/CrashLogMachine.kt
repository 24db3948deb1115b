/*
 * Log machine for crashes: records go to a send-first strategy, each upload's ext block carries a
 * dump of the Build constants, and tombstone files from TombstoneManager are offered as log files
 * beyond the dated ones.
 */
package com.dc.angry.inner.log.type

import android.os.Build
import com.alibaba.fastjson.JSONObject
import com.dc.angry.api.service.internal.IBackendLogService.CrashLogInfo
import com.dc.angry.base.task.ITask
import com.dc.angry.inner.log.crash.TombstoneManager
import com.dc.angry.inner.log.strategy.ILogMachineStrategy
import com.dc.angry.inner.log.strategy.SendFirstLogStrategy
import java.io.File

internal class CrashLogMachine : AbsLogMachine<CrashLogInfo>() {

    override fun initStrategy(): ILogMachineStrategy<CrashLogInfo> {
        return SendFirstLogStrategy<CrashLogInfo>(this)
    }

    override fun <D> dump(data: CrashLogInfo): ITask<D> {
        return getStrategy().handle(data)
    }

    override fun logType(): String {
        return "type_crash"
    }

    override fun extArgs(): JSONObject {
        return JSONObject().also {
            it["device_info"] = collectDevInfo()
        }
    }

    /**
     * Lists every declared static field of Build as "name = value" lines.
     */
    private fun collectDevInfo(): String {
        val collectBuilder = StringBuilder()
        val fields = Build::class.java.declaredFields
        for (field in fields) {
            try {
                // Reflection walks every declared field of Build; static fields are read with a
                // null receiver.
                field.isAccessible = true
                // A field whose value is null throws on toString, is caught below and left out of
                // the output.
                val value = field.get(null).toString()
                collectBuilder.append(field.name).append(" = ")
                    .append(value).append("\n")
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        return collectBuilder.toString()
    }

    override fun logFilesFromOtherPlace(): Array<File>? {
        return TombstoneManager.getAllTombstones()
    }
}
