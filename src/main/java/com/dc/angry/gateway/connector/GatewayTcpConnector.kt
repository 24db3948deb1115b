/*
 * Keeps one TCP connection to the gateway and sends protobuf requests over it. connect() claims a
 * busy flag, builds a fresh DcTcpClient for the router's current host, and sends a key-exchange
 * handshake once the socket opens; the reply stores the server key and marks the link usable.
 * transform() compresses and encrypts a request and sends it, then parks its emitter in
 * mReqAwaitMap under the request id until tcpDataRespond, a timeout, a send cancel or a disconnect
 * removes it. mIsOptimized gates ordinary traffic: until region optimisation has run only the
 * route request may pass. init() must run before connect(), since tcpConfig is lateinit.
 */
package com.dc.angry.gateway.connector

import android.text.TextUtils
import android.util.SparseArray

import com.alibaba.fastjson.JSONObject
import com.dc.angry.api.aop.ano.BaseMonitor
import com.dc.angry.api.interfaces.gateway.IDataProcessor
import com.dc.angry.api.interfaces.gateway.ITcpMonitor
import com.dc.angry.api.service.ServiceFinderProxy
import com.dc.angry.api.service.external.IGatewayService
import com.dc.angry.api.service.external.IPackageService
import com.dc.angry.api.service.internal.IPackageInnerService
import com.dc.angry.api.service.internal.IPushInnerService
import com.dc.angry.base.arch.action.Action1
import com.dc.angry.base.arch.func.Func0
import com.dc.angry.base.arch.tuple.Tuple2
import com.dc.angry.base.task.IAwait
import com.dc.angry.base.task.ITask
import com.dc.angry.base.task.Tasker
import com.dc.angry.gateway.api.IGatewayTcpConnector
import com.dc.angry.gateway.api.IRequestProcessor
import com.dc.angry.gateway.api.IRouterManager
import com.dc.angry.gateway.bean.NetEntireContext
import com.dc.angry.gateway.bean.TcpClientConfig
import com.dc.angry.gateway.bean.TcpSendStatusAdapter
import com.dc.angry.gateway.exception.ConnectException
import com.dc.angry.gateway.exception.IgnoreException
import com.dc.angry.gateway.exception.RouterException
import com.dc.angry.gateway.processor.NetworkDataProcessor
import com.dc.angry.gateway.processor.TcpRequestProcessor
import com.dc.angry.utils.common.EmptyUtil
import com.dc.angry.utils.common.ExHandleUtils
import com.dc.angry.utils.common.ThreadUtils
import com.dc.angry.utils.common.UIHandler
import com.dc.angry.utils.log.Agl
import com.dianchu.chaosgateway.MessageProtos
import com.google.protobuf.ByteString
import com.vilyever.socketclient.DcTcpClient

import java.net.InetAddress
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The router manager is built with this connector and a callback that forwards every IP it reports
 * to ipUpdater.
 */
internal class GatewayTcpConnector(ipUpdater: Action1<String>, isMainConnector: Boolean) : IGatewayTcpConnector {

    private var mPushInnerService: IPushInnerService? = null
    private var mPackageService: IPackageService? = null
    private var mPackageInnerService: IPackageInnerService? = null
    private var mTcpMonitor: ITcpMonitor? = null
    private var tcpClient: DcTcpClient? = null
    private lateinit var tcpConfig: TcpClientConfig
    /**
     * Set when a connect() run claims the connection and cleared when that run ends, so
     * overlapping connect() calls fail fast with code 908.
     */
    private var isGatewayConnecting: Boolean = false
    /**
     * True only after the handshake reply has been handled and false again on any socket
     * disconnect. The raw socket state alone is never enough.
     */
    private var mIsTcpConnected: Boolean = false
    private var mRouterManager: IRouterManager
    private var mDataProcessor: NetworkDataProcessor
    @BaseMonitor
    private val mRequestProcessor: TcpRequestProcessor
    /**
     * Pending two-way requests keyed by request id, matched to reply ids. Reads and writes go
     * through the synchronized cacheAWaiter and pickAWaiter.
     */
    private val mReqAwaitMap = SparseArray<IAwait<MessageProtos.Message>>()
    /**
     * When true, connect() skips optimizeRegion, and isConnectedNow() may report true.
     */
    private var mIsOptimized: Boolean = false

    init {
        mRouterManager = GatewayRouterManager(this, { ipUpdater.call(it) }, isMainConnector)
        mDataProcessor = NetworkDataProcessor()
        mRequestProcessor = TcpRequestProcessor(this)
    }

    override fun init(tcpConfig: TcpClientConfig, netConfig: JSONObject) {
        this.tcpConfig = tcpConfig
        // A fixed route counts as already optimised, so no optimisation pass will run after
        // connecting.
        mIsOptimized = tcpConfig.fixed_route
        mDataProcessor.init(netConfig)
    }

    override fun getGwKey(): String {
        // Gateway key is the app key with the current region id appended; transform uses it when a
        // request has no Gw-Key header.
        return getPackageService().getAppKey() + mRouterManager.getRegionId()
    }

    override fun getRouterManager(): IRouterManager {
        return mRouterManager
    }

    override fun getRequester(): IRequestProcessor {
        return mRequestProcessor
    }

    override fun getDataProcessor(): IDataProcessor {
        return mDataProcessor
    }

    override fun chooseRegion(region: String): ITask<Unit> {
        return Tasker
                .from(mRouterManager.chooseSpecifyRegion(region))
                .map {
                    // The monitor hears onConnected only after the router has finished switching
                    // to the chosen region.
                    mTcpMonitor?.onConnected()
                }
                .toTask()
    }

    @Synchronized
    override fun connect(): ITask<Unit> {
        val busy = IGatewayService.GatewayExFactory.SG_GATEWAY_DISCONNECT.create<IGatewayService.GatewayEx>(908)
        return Tasker.empty<Unit>()
                .detect { _, isSameValue ->
                    // Checked and claimed in one step, so a second caller gets 908 instead of
                    // opening a socket of its own beside this one.
                    synchronized(this) {
                        // The claim is taken even when isSameValue is true; only the busy check is
                        // skipped in that case.
                        if (isGatewayConnecting && !isSameValue) {
                            throw busy
                        }
                        isGatewayConnecting = true
                    }
                }
                .runOnSubThread(UIHandler.sub())
                .map {
                    // A live, handshaken socket whose route has not changed needs no reconnect.
                    // IgnoreException is turned into success further down the chain.
                    if (tcpClient?.isConnected == true && mIsTcpConnected && !mRouterManager.isRouterChanged) {
                        throw IgnoreException()
                    }
                }
                .taskMap {
                    // newTcpClient drops any previous client before building the next one.
                    newTcpClient()
                }
                .hookMap { client, emitter ->
                    val cache = ConnectAwaitCache<Unit>()

                    // Both timeout tasks and the socket callbacks call pick(), and pick() empties
                    // the cache. So whichever fires first completes the emitter, and later callers
                    // find it empty and do nothing.
                    val connectTimeoutTask = object : ThreadUtils.SimpleTask<Any>() {
                        override fun exec() {
                            if (cache.empty()) {
                                return
                            }
                            Agl.lm("--网络--连接--超时--")
                            client.disconnect()
                            cache.pick()?.onError(ConnectException(907))
                        }
                    }
                    // Armed once the socket opens. It fails the attempt with 912 if the handshake
                    // reply does not arrive within connect_timeout.
                    val requestTimeoutTask = object : ThreadUtils.SimpleTask<Any>() {
                        override fun exec() {
                            if (cache.empty()) {
                                return
                            }
                            Agl.lm("--网络--发送--超时--")
                            client.disconnect()
                            cache.pick()?.onError(ConnectException(912))
                        }
                    }
                    // The emitter must be cached before the timer and connect start, or an early
                    // callback would see an empty cache and return.
                    cache.cache(emitter)

                    // Fails the attempt with 907 if onConnected has not fired within
                    // connect_timeout.
                    ThreadUtils.executeByCachedWithDelay(connectTimeoutTask, tcpConfig.connect_timeout.toLong(), TimeUnit.MILLISECONDS)
                    client.connect(object : DcTcpClient.ConnectStatusListener {
                        override fun onResponse(bytes: ByteArray?) {
                            if (bytes == null) {
                                Agl.e("--- client respond is null ---")
                                return
                            }
                            // While the connect emitter is still cached, the first frame is
                            // treated as the handshake reply. After that, frames are passed on as
                            // data only once mIsTcpConnected is set.
                            val connectAwait = cache.pick()
                            if (connectAwait != null) {
                                requestTimeoutTask.cancel()
                                tcpGatewayConnectRespond(client, connectAwait, bytes)
                                return
                            }
                            if (mIsTcpConnected) {
                                tcpDataRespond(bytes)
                            }
                        }

                        // An empty cache means the attempt already timed out or failed, so no
                        // handshake is sent on this socket.
                        override fun onConnected() {
                            if (cache.empty()) {
                                return
                            }
                            connectTimeoutTask.cancel()
                            tcpSocketConnected(client, cache)
                            ThreadUtils
                                    .executeByCachedWithDelay(requestTimeoutTask, tcpConfig.connect_timeout.toLong(), TimeUnit.MILLISECONDS)
                        }

                        // Any drop, even one during the handshake, fails every pending request
                        // through tcpSocketDisconnected.
                        override fun onDisconnected(e: DcTcpClient.DisconnectedEvent) {
                            tcpSocketDisconnected(e)
                        }
                    })
                }
                .retryWhen { e, retryTimes ->
                    if (e is ConnectException && retryTimes < tcpConfig.retry_time) Tasker.success(Unit) else Tasker.error<Unit>(e)
                }
                .repeatWithReset {
                    // Already optimised: IgnoreException ends the run and is converted to success
                    // below. Otherwise optimizeRegion runs once and sets the flag. If it fails,
                    // the socket is closed and the error passed on.
                    if (mIsOptimized) {
                        Tasker.error(IgnoreException())
                    } else {
                        Tasker.from(mRouterManager.optimizeRegion())
                                .map {
                                    mIsOptimized = true
                                }
                                .doOnError {
                                    tcpClient?.disconnect()
                                    Tasker.error<Unit>(it)
                                }
                                .toTask()
                    }
                }
                .doOnError(IgnoreException::class.java) {
                    // Turns the already-connected and already-optimised signals into a normal
                    // success.
                    Tasker.success(Unit)
                }
                .doOnError {
                    // The 908 raised for a busy connector must not clear the flag, because it
                    // belongs to the run still in progress.
                    if (it !== busy) isGatewayConnecting = false
                    Agl.logCode(ExHandleUtils.exMsg(it))
                    // Pulls a code from the known exception types so callers always receive a
                    // SG_GATEWAY_DISCONNECT error. For any other error the code is null.
                    val code = when (it) {
                        is IGatewayService.GatewayEx -> it.getPluginCode()
                        is ConnectException -> it.code
                        is RouterException -> it.code
                        else -> null
                    }
                    Tasker.error<Unit>(IGatewayService.GatewayExFactory.SG_GATEWAY_DISCONNECT.create(code))
                }
                .map { isGatewayConnecting = false }
                .toTask()
    }

    internal fun tcpDataRespond(bytes: ByteArray) {
        // One-way frames go to the push service; any other frame completes the waiter whose key
        // equals the frame id. If no waiter is found, the frame is dropped.
        val msg = MessageProtos.Message.parseFrom(bytes)
        if (msg.isOneway) {
            getPushInnerService()?.handlePushRespond(msg)
        } else {
            pickAWaiter(msg.id)?.onSuccess(msg)
        }
    }

    internal fun tcpSocketConnected(client: DcTcpClient, cache: ConnectAwaitCache<Unit>) {
        // The handshake request always uses id 1 and carries this side's public key and the app
        // key, both uncompressed and unprocessed.
        val msg = MessageProtos.Message.newBuilder()
                .setId(1)
                .setType(MessageProtos.MessageType.REQ)
                .setCompress(MessageProtos.CompressType.NONE_COMPRESS)
                .setDatahandle(MessageProtos.DataHandleType.NONE_HANDLE)
                .putMetadata("Gw-Cpub", mDataProcessor.genCPub())
                .putMetadata("Gw-Key", getPackageService().getAppKey())
                .build()

        Agl.d {
            Tuple2("host:%s\nport:%s\n" + msg.toString(), arrayOf(mRouterManager.getHost(), mRouterManager.getPort()))
        }

        // A failed send closes the socket and fails the connect emitter at once, without waiting
        // for a timeout.
        try {
            client.send(msg.toByteArray())
        } catch (e: Exception) {
            client.disconnect()
            cache.pick()?.onError(e)
        }
    }

    /**
     * The reply's Gw-Spub metadata must be accepted by setupSPub before the connection counts as
     * up. If it throws, the socket is closed and the connect attempt fails with that exception.
     */
    internal fun tcpGatewayConnectRespond(client: DcTcpClient, connectAwait: IAwait<Unit>, bytes: ByteArray) {
        val respond = MessageProtos.Message.parseFrom(bytes)
        try {
            val spub = respond.metadataMap["Gw-Spub"]
            mDataProcessor.setupSPub(spub)

            Agl.lm("--网络--连接--成功--")
            mIsTcpConnected = true
            mRouterManager.connected()
            connectAwait.onSuccess(Unit)
        } catch (e: Exception) {
            client.disconnect()
            connectAwait.onError(e)
        }
    }

    /**
     * Runs when the object is garbage collected and releases the data processor's encryption
     * resources.
     */
    protected fun finalize() {
        Agl.d("finalize tcp connector obj: " + hashCode())
        mDataProcessor.releaseEncryptRefer()
    }

    internal fun tcpSocketDisconnected(e: DcTcpClient.DisconnectedEvent) {
        mIsTcpConnected = false
        // Every pending request fails with 911. Only drops that were not made by hand reach the
        // monitor.
        clearAllAWaiterAsError()
        if (e.isManualDisconnect) {
            Agl.lm("--手动--断开--TCP--: %s", e.reason)
        } else {
            mTcpMonitor?.onDisconnected()
            Agl.lm("--网关--断开--TCP--: %s", e.reason)
        }
    }

    override fun disConnect() {
        // The monitor is told here directly, because the manual disconnect path in
        // tcpSocketDisconnected does not notify it.
        tcpClient?.disconnect()
        mTcpMonitor?.onDisconnected()
    }

    override fun registerMonitor(monitor: ITcpMonitor) {
        mTcpMonitor = monitor
    }

    override fun removeMonitor() {
        mTcpMonitor = null
    }

    override fun isConnectedNow(): Boolean {
        // Ordinary traffic needs a live socket, a finished handshake and a completed optimisation.
        return tcpClient?.isConnected == true && mIsTcpConnected && mIsOptimized
    }

    private fun isConnectedWithoutOptimize(): Boolean {
        // The one state in which only the route request may use the socket.
        return tcpClient?.isConnected == true && mIsTcpConnected && !mIsOptimized
    }

    /**
     * Same as connect(), but the monitor hears onConnected on success or onDisconnected on
     * failure, and the error is passed on.
     */
    override fun start(): ITask<Unit> {
        return Tasker.from(connect())
                .map {
                    mTcpMonitor?.onConnected()
                }
                .doOnError {
                    mTcpMonitor?.onDisconnected()
                    Tasker.error<Unit>(it)
                }
                .toTask()
    }

    /**
     * Resolves the host on a pooled thread while this thread spins, checking for up to about 1000
     * ms. A failed lookup, or one not done in time, leaves ip empty and throws 915 with the
     * failure message, if any.
     */
    private fun getIpByHost(host: String): String {
        var ip = ""
        var exMsg = ""
        val isDone = AtomicBoolean(false)
        val startTimeMi = System.currentTimeMillis()
        ThreadUtils.executeByCached(object : ThreadUtils.SimpleTask<Unit>() {
            override fun exec() {
                try {
                    ip = InetAddress.getByName(host).hostAddress
                } catch (e: Exception) {
                    e.printStackTrace()
                    exMsg = ExHandleUtils.exMsg(e)
                }
                isDone.set(true)
            }
        })
        //等待标志位变化,超时则抛出异常
        while (true) {
            if (isDone.get() || System.currentTimeMillis() - startTimeMi > 1000) {
                break
            }
        }
        if (TextUtils.isEmpty(ip)) throw ConnectException(915, exMsg)
        return ip
    }

    private fun newTcpClient(): ITask<DcTcpClient> {
        // Any previous client is disconnected first, so its disconnect callback fails that
        // client's pending requests.
        tcpClient?.disconnect()
        return Tasker
                .from(Func0 {
                    // Route setup runs only the first time; later calls reuse the stored host and
                    // port.
                    if (mRouterManager.isRouteSetup()) Tasker.success(Unit) else mRouterManager.setup()
                })
                .map {
                    // Connects by the resolved IP, not the host name, with a fixed 6000 ms socket
                    // timeout separate from connect_timeout.
                    val tcpBuilder = DcTcpClient.DcClientBuilder(getIpByHost(mRouterManager.getHost()), mRouterManager.getPort())
                            .setConnectTimeout(6000)
                            .setBytesThatIndicateDataLength(tcpConfig.bytesOfLength)
                            .setMagicNumber(tcpConfig.header)
                            .setHeartbeatInterval(tcpConfig.heart_beat_interval)

                    // Heartbeats are configured only for kept connections. The checker counts a
                    // frame as a heartbeat only if it parses as a Message with isHeartbeat set;
                    // unparsable frames count as ordinary data.
                    if (tcpConfig.keep_connection) {
                        tcpBuilder.setHeartbeatData(tcpConfig.heartBeatBytes, DcTcpClient.HeartbeatChecker { input ->
                            return@HeartbeatChecker try {
                                val msg = MessageProtos.Message.parseFrom(input)
                                val isHeartbeat = msg.isHeartbeat
                                if (isHeartbeat) Agl.lm("--网络--连接--心跳包--")
                                isHeartbeat
                            } catch (e: Exception) {
                                false
                            }
                        })
                    }

                    tcpClient = tcpBuilder.build()
                    Agl.d("prepare connect to: \n\t ip = " + mRouterManager.getHost() + "\n\t port = " + mRouterManager.getPort())

                    tcpClient!!
                }
                .toTask()
    }

    override fun transform(ctx: NetEntireContext): ITask<MessageProtos.Message> {
        return Tasker.from(Func0 {
                    // Example: not connected, not optimised, but the socket is handshaken and the
                    // request is approute/GetRegionRoute. It is sent on the existing socket
                    // without connecting again.
                    if (isConnectedNow()) Tasker.success(Unit)
                    else {
                        val isRouter = ctx.reqInfo.servicePath == "approute" && ctx.reqInfo.httpPath == "GetRegionRoute"
                        val hasRouted = isConnectedWithoutOptimize() && isRouter
                        if (hasRouted) {
                            return@Func0 Tasker.success(Unit)
                        }

                        // Other requests fail with 999 before package init and with 913 before
                        // optimisation. Only the route request may start connect() from that
                        // state.
                        if (!getPackageInnerService().isInitialized() && !isRouter)
                            throw IGatewayService.GatewayExFactory.SG_GATEWAY_CODE_ERROR.create(999)
                        if (!mIsOptimized && !isRouter)
                            throw IGatewayService.GatewayExFactory.SG_GATEWAY_CODE_ERROR.create(913)

                        connect()
                    }
                })
                .map {
                    // Empty bodies skip both steps. Otherwise the body is compressed first and
                    // then encrypted, each with the method named in the request.
                    if (EmptyUtil.isEmpty(ctx.reqInfo.data)) return@map
                    ctx.reqInfo.data = mDataProcessor.compress(ctx.reqInfo.compressMethod, ctx.reqInfo.data)
                    ctx.reqInfo.data = mDataProcessor.encrypt(ctx.reqInfo.dataHandleType, ctx.reqInfo.data)
                }
                .map {
                    val reqInfo = ctx.reqInfo
                    // A Gw-Key header already set by the caller is kept.
                    if (!reqInfo.header.containsKey("Gw-Key")) reqInfo.header["Gw-Key"] = getGwKey()
                    Agl.d {
                        Tuple2("(checkRequest) %s", arrayOf(ctx.toJsonString()))
                    }
                    // The message id is the context's uniqueKey, which is also the waiter key, so
                    // the reply id can be matched to this request.
                    val builder = MessageProtos.Message.newBuilder()
                            .setType(MessageProtos.MessageType.REQ)
                            .setId(ctx.uniqueKey)
                            .setServiceMethod(reqInfo.method)
                            .setCompress(reqInfo.compressMethod)
                            .setDatahandle(reqInfo.dataHandleType)
                            .setServicePath(reqInfo.servicePath)
                            .setIsOneway(reqInfo.isOneWay)
                            .putAllMetadata(reqInfo.header)
                            .setBody(ByteString.copyFrom(reqInfo.data))
                    if (!TextUtils.isEmpty(reqInfo.httpPath)) {
                        builder.putMetadata("Http-Path", reqInfo.httpPath)
                    }
                    builder.build()
                }
                .hookMap { msg, emitter ->
                    val sendTimeoutTask = object : ThreadUtils.SimpleTask<Any>() {
                        // This timer is not cancelled when a reply arrives. If it runs later it
                        // finds no waiter and does nothing, so only a request still pending fails
                        // with 905.
                        override fun exec() {
                            pickAWaiter(ctx.uniqueKey)?.onError(IGatewayService.GatewayExFactory.SG_GATEWAY_REQUEST_ERROR.create(905))
                        }
                    }
                    // One-way sends complete at once with an empty one-way message and register no
                    // waiter.
                    if (ctx.reqInfo.isOneWay) {
                        emitter.onSuccess(MessageProtos.Message.newBuilder().setIsOneway(true).build())
                    } else {
                        // The timer and the waiter are set up before sending, so a reply that
                        // comes back fast can already find its waiter.
                        ThreadUtils.executeBySingleWithDelay(sendTimeoutTask, tcpConfig.request_timeout.toLong(), TimeUnit.MILLISECONDS)
                        cacheAWaiter(ctx.uniqueKey, emitter)
                    }
                    // A cancelled send fails the waiter with 906. If no client exists, nothing is
                    // sent and the request waits for the 905 timeout.
                    tcpClient?.send(msg.toByteArray(), object : TcpSendStatusAdapter() {
                        override fun onSendCancel() {
                            pickAWaiter(ctx.uniqueKey)?.onError(IGatewayService.GatewayExFactory.SG_GATEWAY_REQUEST_ERROR.create(906))
                        }
                    })
                }
                .toTask()
    }

    @Synchronized
    internal fun cacheAWaiter(key: Int, waiter: IAwait<MessageProtos.Message>) {
        mReqAwaitMap.put(key, waiter)
    }

    @Synchronized
    internal fun pickAWaiter(key: Int): IAwait<MessageProtos.Message>? {
        // Get and remove happen in one step, so each waiter is completed by at most one of reply,
        // timeout, cancel or disconnect.
        val waiter = mReqAwaitMap.get(key)
        mReqAwaitMap.remove(key)
        return waiter
    }

    private fun clearAllAWaiterAsError() {
        synchronized(this) {
            // Each pass removes the entry at index 0, so the size taken at the start covers every
            // entry.
            for (i in 0 until mReqAwaitMap.size()) {
                pickAWaiter(mReqAwaitMap.keyAt(0))?.onError(IGatewayService.GatewayExFactory.SG_GATEWAY_DISCONNECT.create(911))
            }
        }
    }

    /**
     * Looked up lazily on first use; the result may be null, and one-way frames are then dropped.
     */
    private fun getPushInnerService(): IPushInnerService? {
        if (mPushInnerService == null) {
            mPushInnerService = ServiceFinderProxy.findService(IPushInnerService::class.java)
        }
        return mPushInnerService
    }

    private fun getPackageService(): IPackageService {
        if (mPackageService == null) {
            mPackageService = ServiceFinderProxy.findService(IPackageService::class.java)
        }
        // The lookup result is cached; the !! makes a null lookup result throw.
        return mPackageService!!
    }

    private fun getPackageInnerService(): IPackageInnerService {
        if (mPackageInnerService == null) {
            mPackageInnerService = ServiceFinderProxy.findService(IPackageInnerService::class.java)
        }
        return mPackageInnerService!!
    }

    /**
     * Holds the single emitter of one connect attempt. pick() is synchronized and clears the slot,
     * so only one path completes the attempt.
     */
    class ConnectAwaitCache<T> {
        private var await: IAwait<T>? = null

        fun cache(await: IAwait<T>) {
            this.await = await
        }

        @Synchronized
        fun pick(): IAwait<T>? {
            val tmp = await
            await = null
            return tmp
        }

        fun empty(): Boolean {
            return await == null
        }
    }


}
