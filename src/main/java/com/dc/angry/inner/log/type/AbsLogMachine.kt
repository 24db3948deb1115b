/*
 * Shared base for the typed log machines: it routes each log record through a lazily created
 * strategy, keeps per-day log files named from the subclass's logType, and uploads log text to the
 * gateway. A subclass supplies logType, initStrategy and extArgs. send builds a JSON report with
 * device and app details, GZIP-compresses and Base64-encodes the payload, and hands it to a
 * gateway service looked up on first use.
 */
package com.dc.angry.inner.log.type

import android.content.pm.PackageInfo
import android.os.Build
import android.util.Base64
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.dc.angry.api.interfaces.ICompressHandler
import com.dc.angry.api.service.ServiceFinderProxy
import com.dc.angry.api.service.external.IGatewayService
import com.dc.angry.api.service.internal.IBackendLogService
import com.dc.angry.base.task.ITask
import com.dc.angry.base.task.Tasker
import com.dc.angry.inner.log.crash.NativeHandler
import com.dc.angry.inner.log.strategy.ILogMachineStrategy
import com.dc.angry.utils.common.CachePathUtils
import com.dc.angry.utils.common.DateUtil
import com.dc.angry.utils.common.DeviceUtil
import com.dc.angry.utils.common.FileIOUtils
import com.dc.angry.utils.common.Utils
import java.io.File
import java.util.ArrayList
import java.util.Date

internal abstract class AbsLogMachine<T : IBackendLogService.AbsLogInfo> : ILogMachine<T> {

    // 崩溃文件名中包含的标记
    private val X_CRASH_PREFIX = "tombstone"

    /**
     * Called at most once, by getStrategy, and not at all if changeLogStrategy sets a strategy
     * first.
     */
    protected abstract fun initStrategy(): ILogMachineStrategy<T>

    private lateinit var logStrategy: ILogMachineStrategy<T>

    /**
     * Created on the first call and reused afterwards; changeLogStrategy replaces the cached
     * instance, so later dump calls go to the new strategy.
     */
    override fun getStrategy(): ILogMachineStrategy<T> {
        if (!this::logStrategy.isInitialized) {
            logStrategy = initStrategy()
        }
        return logStrategy
    }

    /**
     * The base default puts no cap on how many records one upload may carry; subclasses lower it.
     */
    override fun limitUploadCount(): Long = Long.MAX_VALUE

    /**
     * The current strategy alone decides what happens to the record; D is whatever its task
     * yields.
     */
    override fun <D> dump(data: T): ITask<D> {
        return getStrategy().handle(data)
    }

    override fun changeLogStrategy(strategy: ILogMachineStrategy<T>) {
        logStrategy = strategy
    }

    /**
     * Writing goes through the native handler, tagged with logType, rather than through the file
     * helpers that read uses.
     */
    override fun write(data: String) {
        NativeHandler.getInstance().write(logType(), data)
    }

    override fun read(): List<String> {
        return read(Date())
    }

    /**
     * Looks only in the log directory, not the crash directory, and returns an empty list when
     * that day's file is absent.
     */
    override fun read(date: Date): List<String> {
        val logFile = File(CachePathUtils.getLogDirPath(), getFileName(date.time))
        if (logFile.exists()) {
            return FileIOUtils.readFile2List(logFile)
        }
        return ArrayList()
    }

    override fun delete(): Boolean {
        return delete(Date())
    }

    /**
     * Returns false when neither directory holds a file for that day; if both hold one, only the
     * log directory's file is deleted.
     */
    override fun delete(date: Date): Boolean {
        val fileName = getFileName(date.time)
        var needDeleteFile = File(CachePathUtils.getLogDirPath(), fileName)
        // Falls back to the crash log dir with the same file name.
        if (!needDeleteFile.exists()) {
            needDeleteFile = File(CachePathUtils.getCrashLogDirPath(), fileName)
        }
        return if (needDeleteFile.exists()) {
            needDeleteFile.delete()
        } else {
            false
        }
    }

    /**
     * The name has day granularity, so every date within one day maps to the same file, e.g.
     * type_code- followed by the date in yyyy_MM_dd form.
     */
    override fun getFileName(date: Long): String {
        return "${logType()}-" + DateUtil.date(date, "yyyy_MM_dd")
    }

    /**
     * The file label comes first here; each vararg becomes one JSON array element, so send("f",
     * "a", 1) sends the text ["a",1] with file label f.
     */
    override fun send(file: String, vararg data: Any): ITask<IGatewayService.GatewayRespondInfo> {
        return send(JSONArray().also {
            data.forEach { d -> it.add(d) }
        }.toJSONString(), file)
    }

    override fun send(data: String, file: String): ITask<IGatewayService.GatewayRespondInfo> {
        return Tasker.just {
            // true asks fastjson for an ordered object, so fields are serialized in the order they
            // are put.
            JSONObject(true).also {
                it["act_id"] = "1403"
                it["log_type"] = logType()
                it["device_id"] = DeviceUtil.getDeviceId()
                it["device_type"] = Build.MODEL
                it["device_os"] = "Android"
                it["os_version_code"] = Build.VERSION.SDK_INT
                it["os_version_name"] = Build.VERSION.RELEASE
                // The text becomes UTF-8 bytes, is GZIP-compressed, then Base64-encoded.
                it["stack_info"] = compressData(data)
                // A failed package lookup is only printed; the report is still sent, just without
                // the app_* fields.
                try {
                    val pkg = Utils.getApp().packageName
                    // Cached after the first successful lookup, so later sends skip the package
                    // manager.
                    if (mPkgInfo == null) {
                        mPkgInfo = Utils.getApp().packageManager.getPackageInfo(pkg, 0)
                    }
                    it["app_pkg_name"] = pkg
                    it["app_version_code"] = mPkgInfo?.versionCode
                    it["app_version_name"] = mPkgInfo?.versionName
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // Subclass fields go under ext, and send_time, file_date and sdk_version are set
                // on top, overwriting any same-named keys from extArgs.
                extArgs().also { ext ->
                    ext["send_time"] = DateUtil.date("yyyy-MM-dd'T'HH:mm:ssZ")
                    ext["file_date"] = file
                    ext["sdk_version"] = "1.11.3_GOK_12"
                }.let { inner ->
                    it.put("ext", inner)
                }
            }
        }.taskMap {
            // The gateway call runs only after the JSON body is built, as the next step of the
            // same task.
            gatewayService().distribute(IGatewayService.GatewayRequestInfo().apply {
                body = it.toJSONString()
                servicePath = "sdkerr"
            })
        }.toTask()
    }


    /**
     * No extra files by default; CrashLogMachine overrides this.
     */
    override fun logFilesFromOtherPlace(): Array<File>? {
        return null
    }

    override fun isXCrashFile(file: File): Boolean {
        return file.name.contains(X_CRASH_PREFIX)
    }

    /**
     * Base64.DEFAULT wraps the output with line breaks, and those stay in the returned string.
     */
    private fun compressData(data: String): String {
        return String(
            Base64.encode(
                getCompressHandler().compress(data.toByteArray(Charsets.UTF_8)), Base64.DEFAULT
            ), Charsets.UTF_8
        )
    }


    /**
     * Looked up once from the net service registry under the GZIP key, then reused from
     * compressHandler.
     */
    private fun getCompressHandler(): ICompressHandler {
        // GZIP压缩
        if (compressHandler == null) {
            compressHandler =
                ServiceFinderProxy.findService("net", ICompressHandler::class.java, "GZIP")
        }
        return compressHandler!!
    }

    private var compressHandler: ICompressHandler? = null
    private var mGatewayService: IGatewayService? = null
    private var mPkgInfo: PackageInfo? = null
    /**
     * Found on the first send and cached for later calls.
     */
    private fun gatewayService(): IGatewayService {
        if (mGatewayService == null) {
            mGatewayService = ServiceFinderProxy.findService(IGatewayService::class.java)
        }
        return mGatewayService!!
    }
}
