/*
 * Sends a gateway request over a TCP connector and turns the reply into a gateway response.
 * request builds a RequestInfo with headers, signature, token and nonce, wraps it in a
 * NetEntireContext carrying the router's host and port, and runs executeRequest. executeRequest
 * opens a network log entry, hands the context to the connector, builds a ResponseInfo from the
 * returned message, decrypts and decompresses the body, closes the log entry and turns a failing
 * gateway code into an exception. On success the session token is refreshed and the body is
 * returned as a string; the user and backend log services are looked up once and cached in fields.
 */
package com.dc.angry.gateway.processor

import android.text.TextUtils
import android.util.Base64

import com.alibaba.fastjson.JSONObject
import com.dc.angry.api.aop.ano.MonitorField
import com.dc.angry.api.service.ServiceFinderProxy
import com.dc.angry.api.service.external.IGatewayService
import com.dc.angry.api.service.internal.IBackendLogService
import com.dc.angry.api.service.internal.IUserService
import com.dc.angry.base.arch.func.Func0
import com.dc.angry.base.arch.tuple.Tuple2
import com.dc.angry.base.task.ITask
import com.dc.angry.base.task.Tasker
import com.dc.angry.gateway.api.IGatewayTcpConnector
import com.dc.angry.gateway.api.IRequestProcessor
import com.dc.angry.gateway.bean.NetEntireContext
import com.dc.angry.gateway.bean.RequestInfo
import com.dc.angry.gateway.bean.ResponseInfo
import com.dc.angry.utils.common.DateUtil
import com.dc.angry.utils.common.DeviceUtil
import com.dc.angry.utils.common.EmptyUtil
import com.dc.angry.utils.common.EncryptUtils
import com.dc.angry.utils.common.ExHandleUtils
import com.dc.angry.utils.common.NetworkUtils
import com.dc.angry.utils.log.Agl
import com.dianchu.chaosgateway.MessageProtos

import java.util.HashMap
import java.util.Locale

/**
 * The connector supplies the data processor, router host and port, gwKey and the actual transform
 * call used by every request.
 */
class TcpRequestProcessor(private val connector: IGatewayTcpConnector) : IRequestProcessor {

    private var mUserService: IUserService? = null

    private var mBackendLogService: IBackendLogService? = null


    /**
     * Overwritten with the context's JSON in packetReqData and again in checkRespondData, so it
     * always holds the most recently handled context of this instance.
     */
    @MonitorField
    private var mReqContextStr: JSONObject? = null

    override fun request(info: IGatewayService.GatewayRequestInfo): ITask<IGatewayService.GatewayRespondInfo> {
        // Each stage feeds the next: request info, then context, then the executed context, then
        // the engine-facing response.
        return Tasker.just(createRequestInfo(info))
                .map { createNetContext(it) }
                .taskMap { executeRequest(it) }
                .map { createEngineRespondInfo(it) }
                .doOnError { e -> throw e }
                .toTask()
    }

    /**
     * Order matters: the log entry must be started before transform because the later steps find
     * it by ctx.uniqueKey, and createRespondInfo must run before unpacking and checking since
     * rspInfo is null until it sets it.
     */
    private fun executeRequest(ctx: NetEntireContext):ITask<NetEntireContext> {
        return Tasker.empty<Unit>()
                .map { monitorRequestBefore(ctx) }
                .map { packetReqData(ctx) }
                .taskMap { connector.transform(ctx) }
                .map { createRespondInfo(ctx, it) }
                .map { unpackRspData(ctx) }
                .map { monitorRespondEnd(ctx) }
                .map { checkRespondData(ctx) }
                .doOnError { e -> preDealWithError(e, ctx) }
                .toTask()
    }

    /**
     * Marks the open log entry as failed with the exception's message and closes it, then passes
     * the same error e onward; one-way requests are left untouched.
     */
    private fun preDealWithError(e: Throwable, ctx: NetEntireContext):ITask<NetEntireContext> {
        return Tasker.just(Func0{
                    //网络打点错误信息
                    val logInfo = backendLogService
                            .networkDetector.getLogInfo(ctx.uniqueKey.toString())
                    if (logInfo != null && !ctx.reqInfo!!.isOneWay) {
                        logInfo.net_error_stack = ExHandleUtils.exMsg(e)
                        logInfo.isSuccess = false
                        backendLogService
                                .networkDetector.end(ctx.uniqueKey.toString())
                    }
                })
                .toError(e)
                .toTask()
    }

    /**
     * Non-OK codes map to exception kinds; for example gwCode "231" gives a token error with code
     * 231, "102" an IP-banned error, and an unlisted code such as "999" a generic request error.
     */
    private fun checkRespondData(ctx: NetEntireContext): NetEntireContext {
        if (ctx.rspInfo!!.isOneWay) return ctx
        mReqContextStr = ctx.toJsonObject()
        Agl.d { Tuple2<String, Array<Any>>("(checkResponse) %s", arrayOf(ctx.toJsonString())) }
        if (!ctx.isRespondOK) {
            val code = ctx.gwCode.toInt()
            throw when (ctx.gwCode) {
                "100", "101", "237", "250", "251", "252", "253", "254", "255", "256", "259", "260" -> IGatewayService.GatewayExFactory.SG_GATEWAY_CODE_ERROR.create(code)
                "230", "231", "232", "233" -> IGatewayService.GatewayExFactory.SG_GATEWAY_TOKEN_ERROR.create(code)
                "102" -> IGatewayService.GatewayExFactory.SG_GATEWAY_IP_BANNED.create(code)
                else -> IGatewayService.GatewayExFactory.SG_GATEWAY_REQUEST_ERROR.create(code)
            }
        }
        return ctx
    }

    private fun monitorRespondEnd(ctx: NetEntireContext) {
        // One-way replies skip logging, matching the one-way check in preDealWithError.
        if (ctx.rspInfo!!.isOneWay) return
        val logInfo = backendLogService
                .networkDetector.getLogInfo(ctx.uniqueKey.toString())
        if (logInfo != null) {
            //网络打点成功信息
            logInfo.rsp_compress = ctx.rspInfo!!.compressMethod.name
            logInfo.rsp_crypt = ctx.rspInfo!!.dataHandleType.name
            logInfo.setNetworkContext(ctx.toJsonString())
            // A non-OK gateway code is logged as unsuccessful here, before checkRespondData throws
            // for it.
            logInfo.isSuccess = ctx.isRespondOK

            backendLogService
                    .networkDetector.end(ctx.uniqueKey.toString())
        }
    }

    private val backendLogService: IBackendLogService
        get() {
            // Looked up on first use only; later calls reuse the cached service.
            if(mBackendLogService == null) {
                mBackendLogService = ServiceFinderProxy.findService(IBackendLogService::class.java)
            }
            return mBackendLogService!!
        }

    private fun unpackRspData(ctx: NetEntireContext) {
        // Empty bodies and one-way replies pass through unchanged.
        if (!EmptyUtil.isEmpty(ctx.rspInfo!!.data) && !ctx.rspInfo!!.isOneWay) {
            val dataProcessor = connector.dataProcessor
            //解密数据
            ctx.rspInfo!!.data = dataProcessor.decrypt(ctx.rspInfo!!.dataHandleType, ctx.rspInfo!!.data!!)
            //解压数据
            ctx.rspInfo!!.data = dataProcessor.decompress(ctx.rspInfo!!.compressMethod, ctx.rspInfo!!.data!!)
        }
    }

    /**
     * Copies compression, encryption, body bytes, metadata and the one-way flag from the
     * connector's message into the context.
     */
    private fun createRespondInfo(ctx: NetEntireContext, msg: MessageProtos.Message) {
        val rspInfo = ResponseInfo()
        rspInfo.compressMethod = msg.compress
        rspInfo.dataHandleType = msg.datahandle
        rspInfo.data = msg.body.toByteArray()
        rspInfo.header = msg.metadataMap
        rspInfo.isOneWay = msg.isOneway
        ctx.rspInfo = rspInfo
    }

    private fun packetReqData(ctx: NetEntireContext) {
        // Only snapshots the context as JSON; the request body itself is not changed here.
        mReqContextStr = ctx.toJsonObject()
    }

    private fun monitorRequestBefore(ctx: NetEntireContext) {
        // Requests on the "sdkerr" path start no log entry.
        if ("sdkerr" == ctx.reqInfo!!.servicePath){
            return
        }

        //记录经过的网络通道
        val info = IBackendLogService.NetworkLogInfo()
        info.req_ip = NetworkUtils.getIPAddress(true)
        info.req_path = ctx.reqInfo!!.servicePath
        info.req_net_type = NetworkUtils.getNetworkType().name
        info.req_host = ctx.host
        info.req_port = ctx.port.toString()
        info.req_gwkey = connector.gwKey
        info.req_compress = ctx.reqInfo!!.compressMethod.name
        info.req_crypt = ctx.reqInfo!!.dataHandleType.name
        info.setNetworkContext(ctx.toJsonString())
        //开启请求打点
        backendLogService.getNetworkDetector().start(ctx.uniqueKey.toString(), info)
    }

    private fun createEngineRespondInfo(ctx: NetEntireContext): IGatewayService.GatewayRespondInfo {
        //更新session
        if (ctx.hasToken()) {
            // A token carried by the response replaces the stored session token before the body is
            // returned.
            userService.updateSessionToken(ctx.token)
        }
        //返回respond数据
        val rsp = IGatewayService.GatewayRespondInfo()
        rsp.header.putAll(ctx.rspInfo!!.header!!)
        // Kotlin's String(ByteArray) decodes as UTF-8; header and data must both be non-null here.
        rsp.body = String(ctx.rspInfo!!.data!!)
        return rsp
    }

    private val userService: IUserService
        get() {
            if(mUserService == null) {
                mUserService = ServiceFinderProxy.findService(IUserService::class.java)
            }
            return mUserService!!
        }

    private fun createNetContext(req: RequestInfo): NetEntireContext {
        // Every context built by this instance receives the same argument, this processor's
        // hashCode.
        val ctx = NetEntireContext(hashCode())
        ctx.reqInfo = req
        ctx.port = connector.routerManager.port // 决定路由节点分配端口
        ctx.host = connector.routerManager.host // 决定路由节点分配ip
        return ctx
    }

    private fun createRequestInfo(info: IGatewayService.GatewayRequestInfo): RequestInfo {
        // A null servicePath becomes an empty string, so the signature and the request both see a
        // non-null path.
        if (info.servicePath == null) {
            //发现servicePath为空的情况
            info.servicePath = ""
        }
        val req = RequestInfo()
        addRequestHeader(req, info)
        val dataProcessor = connector.dataProcessor
        req.compressMethod = dataProcessor.compressType
        req.dataHandleType = dataProcessor.encryptType
        req.servicePath = info.servicePath
        req.httpPath = info.httpPath
        req.data = info.bodyByte
        req.isOneWay = info.isOneWay
        return req
    }

    private fun addRequestHeader(req: RequestInfo, info: IGatewayService.GatewayRequestInfo) {
        req.header = HashMap()
        for ((key, value) in info.header) {
            // TextUtils.isEmpty is true for null and "", so such headers are dropped; genSign
            // still reads the unfiltered info.header.
            if (!TextUtils.isEmpty(value)) {
                req.header!![key] = value
            }
        }
        if (info.isSign) {
            //配置签名
            req.header!!["Gw-Sign"] = genSign(info)
        }
        // The token header is sent only when a session token exists and the caller has not set
        // ignoreGwToken.
        if (userService.getSessionToken() != null && !info.ignoreGwToken) {
            req.header!!["Gw-Token"] = userService.getSessionToken()
        }
        // Nonce has the form "<timestamp>@<device uuid>".
        req.header!!["Gw-Nonce"] = DateUtil.timestamp(false).toString() + "@" + DeviceUtil.getCachedUUID()
    }

    /**
     * Builds the string "POST\n" + lowercase MD5 hex of the body + "\n" + "application/json\n" +
     * sorted GW header lines + servicePath, then HMAC-SHA1 signs it and Base64-encodes the result;
     * Base64.DEFAULT wraps the output and ends it with a newline.
     */
    private fun genSign(info: IGatewayService.GatewayRequestInfo):String {
        val sb = StringBuilder()
        //-------METHOD
        sb.append("POST").append("\n")
        //-------Content-MD5
        sb.append(EncryptUtils.encryptMD5ToString(info.bodyByte).toLowerCase(Locale.US)).append("\n")
        //-------Content-type
        sb.append("application/json").append("\n")
        //----------Gw-
        val gwHeaders = HashMap<String, String>()
        val gwKeys = mutableListOf<String>()
        for ((key, value) in info.header) {
            // The prefix test ignores case; for example headers {"Gw-B":"2","gw-a":"1","X":"3"}
            // yield the lines "gw-a:1\ngw-b:2\n" after sorting, and "X" is left out.
            if (key.startsWith("GW", ignoreCase = true)) {
                val lowerKey = key.toLowerCase(Locale.US)
                // Two keys differing only in case both add the same lowercase key, so that line is
                // written twice with the value stored last.
                gwKeys.add(lowerKey)
                gwHeaders[lowerKey] = value
            }
        }
        gwKeys.sort()
        for (key in gwKeys) {
            sb.append(key + ":" + gwHeaders[key] + "\n")
        }
        //----------PATH
        sb.append(info.servicePath)
        return String(Base64.encode(
                EncryptUtils.encryptHmacSHA1(sb.toString().toByteArray(), "YOUR_HMAC_KEY".toByteArray()), Base64.DEFAULT))
    }

}
