package com.dc.angry.gateway.connector

import android.text.TextUtils
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.dc.angry.api.service.ServiceFinderProxy
import com.dc.angry.api.service.external.IGatewayService
import com.dc.angry.api.service.external.INotifyService
import com.dc.angry.api.service.external.IPackageService
import com.dc.angry.base.arch.tuple.Tuple2
import com.dc.angry.base.task.ITask
import com.dc.angry.base.task.Tasker
import com.dc.angry.gateway.api.IGatewayTcpConnector
import com.dc.angry.gateway.api.IRouterManager
import com.dc.angry.gateway.bean.RegionRouteData
import com.dc.angry.gateway.bean.RouteItemData
import com.dc.angry.gateway.exception.RouterException
import com.dc.angry.gateway.ping.Ping
import com.dc.angry.utils.common.ConvertUtils
import com.dc.angry.utils.common.UIHandler
import com.dc.angry.utils.log.Agl
import com.dc.angry.utils.sp.PreferManager
import java.util.Collections

class GatewayRouterManager(private val connector: IGatewayTcpConnector
                           , private val ipUpdater: (String) -> Unit, private val mainRouter: Boolean) : IRouterManager {
    private var mRegionId: String = ""
    private var mCurrentHost: String = ""
    private var mCurrentPort: String = ""
    private var routerChanged: Boolean = false
    private var mPackageService: IPackageService? = null
    private var mNotifyService: INotifyService? = null
    private lateinit var mGatewayList: List<Tuple2<String, String>>
    private var isSetup: Boolean = false
    private var mCacheRouterData: RegionRouteData? = null

    override fun getRegionId(): String {
        return mRegionId
    }

    override fun getHost(): String {
        return mCurrentHost
    }

    override fun getPort(): String {
        return mCurrentPort
    }

    override fun updateRegionId(regionId: String?) {
        mRegionId = regionId ?: ""
    }

    override fun updateRouter(host: String, port: String) {
        mCurrentHost = host
        mCurrentPort = port
        // Every update marks the route changed until connected() clears it; isSetup is never
        // reset.
        routerChanged = true
        isSetup = true
    }

    override fun initialize(gatewayList: List<Tuple2<String, String>>, region: String) {
        mGatewayList = gatewayList
        updateRegionId(region)
        // With one gateway the route is set at once and counts as set up; with several, setup()
        // must ping them first.
        if (mGatewayList.size == 1) {
            updateRouter(mGatewayList[0].item1, mGatewayList[0].item2)
        }
    }

    override fun isRouteSetup(): Boolean {
        return isSetup
    }

    override fun setup(): ITask<Unit> {
        return Tasker.empty()
                .runOnSubThread(UIHandler.sub())
                .map {
                    val gatewayMap = HashMap<String, String>()
                    mGatewayList.forEach { gatewayMap[it.item1] = it.item2 }
                    val result = Ping.concurrencyPing(gatewayMap, 1, 500)
                    // An empty ping result means no gateway answered, which fails with 914;
                    // otherwise the first result is used.
                    if (result.size == 0) {
                        throw IGatewayService.GatewayExFactory.SG_GATEWAY_DISCONNECT.create(914)
                    }
                    updateRouter(result[0].ip, result[0].port)
                }
                .toTask()
    }

    override fun connected() {
        routerChanged = false
    }

    override fun isRouterChanged(): Boolean {
        return routerChanged
    }

    override fun getCurrentRegion(): IGatewayService.RegionInfo? {
        // Only the main router reads the persisted region; updateGatewayRouteInfo likewise only
        // persists it for the main router.
        if (!mainRouter) {
            return null
        }
        val region = PreferManager.useDefault().get("dcRegionName", "") as? String
        if (TextUtils.isEmpty(region)) {
            return null
        }
        return JSONObject.parseObject(region, IGatewayService.RegionInfo::class.java)
    }

    override fun cacheCurrentRegion(routeItem: RouteItemData) {
        PreferManager.useDefault().set("dcRegionName", JSON.toJSONString(IGatewayService.RegionInfo().apply {
            // The region id is stored as a number converted from the route's string id.
            regionId = ConvertUtils.s2i(routeItem.regionId)
            regionName = routeItem.region
        }))
    }

    override fun isMainRouter(): Boolean {
        return mainRouter
    }

    override fun optimizeRegion(): ITask<RouteItemData> {
        return Tasker.just {
                    notifyService.notify("region_get_start", "", null)
                }.taskMap {
                    return@taskMap getRegionRouteData()
                }.taskMap {
                    return@taskMap findRouteItem(it, null)
                }.map {
                    // region_get_end is only sent once a route was found; a failure above skips
                    // it.
                    notifyService.notify("region_get_end", "", null)
                    return@map it
                }.map {
                    return@map updateGatewayRouteInfo(it)
                }
                .toTask()
    }

    override fun chooseSpecifyRegion(region: String?): ITask<Unit> {
        if (mainRouter && connector.isConnectedNow()) {
            val current = currentRegion
            // A null request also matches when no region is cached, and then returns without
            // connecting.
            if (region == current?.regionName) {
                return Tasker.success(Unit)
            }
        }
        return Tasker.from(getRegionRouteData())
                .taskMap { findRouteItem(it, region) }
                .map {
                    return@map updateGatewayRouteInfo(it)
                }
                .taskMap { connector.connect() }
                .toTask()
    }

    override fun chooseSpecifyRegion(regionRouteData: RegionRouteData, region: String): ITask<Unit> {
        return Tasker.from(findRouteItem(regionRouteData, region))
                .map {
                    return@map updateGatewayRouteInfo(it)
                }
                .taskMap { connector.connect() }
                .toTask()
    }

    override fun getRegionList(): ITask<List<String>> {
        return Tasker.from(getRegionRouteData())
                .map {
                    val routeList: List<RouteItemData> = it.routeList
                    // Entries without a region name are dropped; list order is kept.
                    return@map routeList.mapNotNull { record -> record.region }.filterNot { record -> TextUtils.isEmpty(record) }
                }
                .toTask()
    }

    private fun findRouteItem(routeData: RegionRouteData, region: String?): ITask<RouteItemData> {
        return Tasker.empty<Any>()
                .runOnSubThread(UIHandler.sub())
                .hookMap<RouteItemData> { _, emitter ->
                    var chooseRoute: RouteItemData? = null
                    val currentRegion = currentRegion
                    val routeList: List<RouteItemData> = routeData.routeList ?: Collections.emptyList()
                    for (routeItem in routeList) {
                        if (TextUtils.isEmpty(routeItem.region)) {
                            continue
                        }
                        if (region == null) {
                            // Without a requested region, the cached region wins; otherwise take the lowest delay
                            val currentRegionName = currentRegion?.regionName
                            // The cached region stops the scan at its entry. If it has no usable
                            // address, a lower-delay route picked from earlier entries is kept,
                            // and with none the result is 910.
                            if (routeItem.region == currentRegionName) {
                                if (routeItem.seekBestOne()) {
                                    chooseRoute = routeItem
                                }
                                break
                            } else {
                                if (routeItem.seekBestOne()) {
                                    val tempChooseRoute = chooseRoute
                                    // The comparison is strict, so on equal delay the earlier
                                    // entry in the list stays chosen.
                                    if (tempChooseRoute == null || routeItem.minDelay < tempChooseRoute.minDelay) {
                                        chooseRoute = routeItem
                                    }
                                }
                            }
                        } else {
                            // A named region is matched exactly, and the scan stops there; if it
                            // has no usable address the result is 910 even when other regions have
                            // one.
                            if (routeItem.region == region) {
                                if (routeItem.seekBestOne()) {
                                    chooseRoute = routeItem
                                }
                                break
                            }
                        }
                    }
                    if (chooseRoute == null) {
                        Agl.d("region not exist: guide region is ${routeData.guide}, default region is ${routeData.region}, choose region is $region")
                        emitter.onError(RouterException(910))
                    } else {
                        emitter.onSuccess(chooseRoute)
                    }
                }
                .runOnMainThread(UIHandler.main())
                .toTask()
    }

    private fun updateGatewayRouteInfo(routeItem: RouteItemData): RouteItemData {
        // The region id is set before the host and port so both describe the same route when the
        // router is marked changed.
        mRegionId = routeItem.regionId
        updateRouter(routeItem.bestIp, routeItem.port)
        if (mainRouter) {
            cacheCurrentRegion(routeItem)
        }
        return routeItem
    }

    override fun getRegionRouteData(): ITask<RegionRouteData> {
        val requestInfo = IGatewayService.GatewayRequestInfo().apply {
            servicePath = "approute"
            httpPath = "GetRegionRoute"
            method = "GetRegionRoute"
            // The request is built before the cache check, so the package service is looked up
            // even when the cache answers.
            header["Gw-Key"] = packageService.appKey
            setBody(JSONObject().toJSONString())
        }
        val cacheRouterData = mCacheRouterData
        if (cacheRouterData != null) {
            Agl.d(JSON.toJSONString(cacheRouterData, true))
            return Tasker.success(cacheRouterData)
        }
        return Tasker.from(connector.getRequester().request(requestInfo))
                .map {
                    var regionRouteData: RegionRouteData? = null
                    // The client IP is passed on before the body is checked, so it is reported
                    // even when the call then fails with 909.
                    if (it.header.containsKey("Client-Ip")) {
                        val clientIp = it.header["Client-Ip"]!!
                        ipUpdater(clientIp)
                    }
                    if (!TextUtils.isEmpty(it.body)) {
                        val body = it.body
                        val result = JSON.parseObject(body)
                        // Any Code other than 0, an empty body or missing Data all end in
                        // RouterException 909.
                        if (result.getInteger("Code") == 0) {
                            val data = result.getObject("Data", RegionRouteData::class.java)
                            regionRouteData = data
                        }
                    }
                    if (regionRouteData == null) {
                        throw RouterException(909)
                    }
                    // Only a parsed, successful response is stored; after that every call in this
                    // instance returns it without a request, and failures leave the cache empty so
                    // the next call asks again.
                    mCacheRouterData = regionRouteData
                    return@map regionRouteData
                }
                .toTask()
    }

    private val packageService: IPackageService
        get() {
            if (mPackageService == null) {
                mPackageService = ServiceFinderProxy.findService(IPackageService::class.java)
            }
            return mPackageService!!
        }

    private val notifyService: INotifyService
        get() {
            if (mNotifyService == null) {
                mNotifyService = ServiceFinderProxy.findService(INotifyService::class.java)
            }
            return mNotifyService!!
        }

}
