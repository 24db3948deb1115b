/*
 * Contract for one log type: how its records are dispatched, where its dated local logs live, how
 * many records one upload may hold, and how text is sent to the gateway.
 */
package com.dc.angry.inner.log.type

import com.alibaba.fastjson.JSONObject
import com.dc.angry.api.service.external.IGatewayService
import com.dc.angry.api.service.internal.IBackendLogService
import com.dc.angry.base.task.ITask
import com.dc.angry.inner.log.strategy.ILogMachineStrategy
import java.io.File
import java.util.Date

interface ILogMachine<T : IBackendLogService.AbsLogInfo> {
    /**
     * Tag naming the type; AbsLogMachine uses it in file names and upload fields.
     */
    fun logType(): String

    fun getStrategy(): ILogMachineStrategy<T>

    /**
     * 单次最大允许上传日志log条数，如 60
     */
    fun limitUploadCount(): Long

    /**
     * 原生日志崩溃日志写入文件
     */
    fun write(data: String)

    /**
     * 获取本机日志数据
     */
    fun read(): List<String>

    fun read(date: Date): List<String>

    /**
     * 删除本机日志
     */
    fun delete(): Boolean

    fun delete(date: Date): Boolean

    /**
     * 分发处理
     */
    fun <D> dump(data: T): ITask<D>

    fun getFileName(date: Long): String

    /**
     * Text first, file label second; the vararg overload takes the label first.
     */
    fun send(data: String, file: String): ITask<IGatewayService.GatewayRespondInfo>

    fun send(file: String, vararg data: Any): ITask<IGatewayService.GatewayRespondInfo>

    /**
     * 更换日志策略
     */
    fun changeLogStrategy(strategy: ILogMachineStrategy<T>)

    fun extArgs(): JSONObject

    /**
     * Null means the type has no files beyond its dated logs.
     */
    fun logFilesFromOtherPlace(): Array<File>?

    fun isXCrashFile(file: File): Boolean

}
