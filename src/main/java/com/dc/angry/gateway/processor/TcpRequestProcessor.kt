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

class TcpRequestProcessor(private val connector: IGatewayTcpConnector) : IRequestProcessor {

    private var mUserService: IUserService? = null

    private var mBackendLogService: IBackendLogService? = null


    @MonitorField
    private var mReqContextStr: JSONObject? = null

    override fun request(info: IGatewayService.GatewayRequestInfo): ITask<IGatewayService.GatewayRespondInfo> {
        return Tasker.just(createRequestInfo(info))
                .map { createNetContext(it) }
                .taskMap { executeRequest(it) }
                .map { createEngineRespondInfo(it) }
                .doOnError { e -> throw e }
                .toTask()
    }

    private fun executeRequest(ctx: NetEntireContext):ITask<NetEntireContext> {
        // Monitoring starts before the send. The response is unpacked before monitorRespondEnd so
        // the logged context holds the decoded data. checkRespondData runs after monitoring, so a
        // rejected gateway code is still logged, with isSuccess false, before it throws.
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
     * The log entry is marked failed and closed, then the same error is emitted again. One-way
     * requests are skipped.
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

    private fun checkRespondData(ctx: NetEntireContext): NetEntireContext {
        if (ctx.rspInfo!!.isOneWay) return ctx
        mReqContextStr = ctx.toJsonObject()
        Agl.d { Tuple2<String, Array<Any>>("(checkResponse) %s", arrayOf(ctx.toJsonString())) }
        if (!ctx.isRespondOK) {
            // The code is parsed before the mapping, so a non-numeric gwCode throws
            // NumberFormatException instead of a gateway exception.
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
        if (ctx.rspInfo!!.isOneWay) return
        val logInfo = backendLogService
                .networkDetector.getLogInfo(ctx.uniqueKey.toString())
        if (logInfo != null) {
            //网络打点成功信息
            logInfo.rsp_compress = ctx.rspInfo!!.compressMethod.name
            logInfo.rsp_crypt = ctx.rspInfo!!.dataHandleType.name
            logInfo.setNetworkContext(ctx.toJsonString())
            logInfo.isSuccess = ctx.isRespondOK

            backendLogService
                    .networkDetector.end(ctx.uniqueKey.toString())
        }
    }

    private val backendLogService: IBackendLogService
        get() {
            if(mBackendLogService == null) {
                mBackendLogService = ServiceFinderProxy.findService(IBackendLogService::class.java)
            }
            return mBackendLogService!!
        }

    private fun unpackRspData(ctx: NetEntireContext) {
        if (!EmptyUtil.isEmpty(ctx.rspInfo!!.data) && !ctx.rspInfo!!.isOneWay) {
            val dataProcessor = connector.dataProcessor
            //解密数据
            ctx.rspInfo!!.data = dataProcessor.decrypt(ctx.rspInfo!!.dataHandleType, ctx.rspInfo!!.data!!)
            //解压数据
            ctx.rspInfo!!.data = dataProcessor.decompress(ctx.rspInfo!!.compressMethod, ctx.rspInfo!!.data!!)
        }
    }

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
        mReqContextStr = ctx.toJsonObject()
    }

    private fun monitorRequestBefore(ctx: NetEntireContext) {
        // Requests to "sdkerr" never start a log entry.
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
            userService.updateSessionToken(ctx.token)
        }
        //返回respond数据
        val rsp = IGatewayService.GatewayRespondInfo()
        rsp.header.putAll(ctx.rspInfo!!.header!!)
        // Throws if the response has no header map or no data.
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
        val ctx = NetEntireContext(this.hashCode())
        ctx.reqInfo = req
        ctx.port = connector.routerManager.port // 决定路由节点分配端口
        ctx.host = connector.routerManager.host // 决定路由节点分配ip
        return ctx
    }

    private fun createRequestInfo(info: IGatewayService.GatewayRequestInfo): RequestInfo {
        // servicePath must not be null, because genSign appends it to the signed text and it is
        // copied into the request.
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
        val header = info.header
        for ((key, value) in header) {
            // Headers with null or empty values are not sent.
            if (!TextUtils.isEmpty(value)) {
                req.header!![key] = value
            }
        }
        // The sign header is written after the caller's headers, so it replaces any Gw-Sign the
        // caller passed.
        if (info.isSign) {
            //配置签名
            req.header!!["Gw-Sign"] = genSign(info)
        }
        // A stored session token replaces a caller-supplied Gw-Token unless ignoreGwToken is set.
        if (userService.getSessionToken() != null && !info.ignoreGwToken) {
            req.header!!["Gw-Token"] = userService.getSessionToken()
        }
        // The nonce is "<timestamp>@<cached device UUID>". It is always written last, so it
        // overrides any caller value.
        req.header!!["Gw-Nonce"] = DateUtil.timestamp(false).toString() + "@" + DeviceUtil.getCachedUUID()
    }

    /**
     * The signed text is "POST\n", the lower-case MD5 hex of the body plus "\n",
     * "application/json\n", then each header whose name starts with "gw" in any case, as
     * "name:value\n" with the name lower-cased and sorted, and finally servicePath with no
     * trailing newline. The result is Base64 of its HMAC-SHA1. For example, headers {"Gw-B":"2",
     * "gw-a":"1", "X":"3"} add "gw-a:1\ngw-b:2\n", and "X" is left out.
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
        val mTreeMap = HashMap<String, String>()
        val list = MutableList<String>(0){ _ -> ""}
        // This reads the caller's headers, not req.header. Gw-Sign, Gw-Token and Gw-Nonce are
        // added after signing, so they are never signed. Headers with empty values are signed even
        // though addRequestHeader drops them from the request.
        for ((key, value) in info.header) {
            if (key.startsWith("GW", ignoreCase = true)) {
                val str = key.toLowerCase(Locale.US)
                list.add(str)
                mTreeMap[str] = value
            }
        }
        // Sorting gives a fixed order, so the signature does not depend on the map's iteration
        // order.
        list.sort()
        for (key in list) {
            sb.append(key + ":" + mTreeMap[key] + "\n")
        }
        //----------PATH
        sb.append(info.servicePath)
        return String(Base64.encode(
                EncryptUtils.encryptHmacSHA1(sb.toString().toByteArray(), "YOUR_HMAC_KEY".toByteArray()), Base64.DEFAULT))
    }

}
