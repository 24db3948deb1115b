/*
 * Keeps the gateway host, port and region id that a TCP connector should use, and chooses them
 * either by pinging a fixed gateway list or by picking a region from route data fetched over the
 * connector. setup() and the region methods funnel into updateRouter, which marks the route as set
 * up and changed until connected() clears the change flag. Region route data is fetched once per
 * instance and then reused from memory. Only a main router reads or writes the chosen region in
 * default preferences, so a non-main router never skips a reconnect for an already cached region.
 */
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

/**
 * ipUpdater receives the Client-Ip header value from the route response, and mainRouter decides
 * whether region choices are read from and persisted to preferences.
 */
class GatewayRouterManager(private val connector: IGatewayTcpConnector
                           , private val ipUpdater: (String) -> Unit, private val mainRouter: Boolean) : IRouterManager {
    private var mRegionId: String = ""
    private var mCurrentHost: String = ""
    private var mCurrentPort: String = ""
    /**
     * Set by every updateRouter call and cleared only by connected(), so it reports whether a
     * route was applied since the last successful connection.
     */
    private var routerChanged: Boolean = false
    private var mPackageService: IPackageService? = null
    private var mNotifyService: INotifyService? = null
    /**
     * Assigned only by initialize(), so calling setup() first throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mGatewayList: List<Tuple2<String, String>>
    private var isSetup: Boolean = false
    /**
     * Once a fetch succeeds this is never reset, so later getRegionRouteData calls return it
     * without a network request.
     */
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
        routerChanged = true
        isSetup = true
    }

    /**
     * With exactly one gateway the route is applied at once and isRouteSetup() is already true;
     * with two or more, nothing is chosen until setup() pings them.
     */
    override fun initialize(gatewayList: List<Tuple2<String, String>>, region: String) {
        mGatewayList = gatewayList
        updateRegionId(region)
        if (mGatewayList.size == 1) {
            updateRouter(mGatewayList[0].item1, mGatewayList[0].item2)
        }
    }

    override fun isRouteSetup(): Boolean {
        return isSetup
    }

    /**
     * Runs on a sub thread and takes the first entry Ping returns; an empty result fails with code
     * 914 and leaves the route unchanged.
     */
    override fun setup(): ITask<Unit> {
        return Tasker.empty()
                .runOnSubThread(UIHandler.sub())
                .map {
                    // Keyed by host, so duplicate hosts in the list collapse and the port of the
                    // last one wins.
                    val gatewayMap = HashMap<String, String>()
                    mGatewayList.forEach { gatewayMap[it.item1] = it.item2 }
                    val result = Ping.concurrencyPing(gatewayMap, 1, 500)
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

    /**
     * Returns null for a non-main router, a missing or empty preference, and otherwise the
     * RegionInfo parsed from its JSON.
     */
    override fun getCurrentRegion(): IGatewayService.RegionInfo? {
        if (!mainRouter) {
            return null
        }
        val region = PreferManager.useDefault().get("dcRegionName", "") as? String
        if (TextUtils.isEmpty(region)) {
            return null
        }
        return JSONObject.parseObject(region, IGatewayService.RegionInfo::class.java)
    }

    /**
     * regionId is converted from string with ConvertUtils.s2i; getCurrentRegion reads this same
     * key back.
     */
    override fun cacheCurrentRegion(routeItem: RouteItemData) {
        PreferManager.useDefault().set("dcRegionName", JSON.toJSONString(IGatewayService.RegionInfo().apply {
            regionId = ConvertUtils.s2i(routeItem.regionId)
            regionName = routeItem.region
        }))
    }

    override fun isMainRouter(): Boolean {
        return mainRouter
    }

    /**
     * Fetches route data, picks a region with no requested name (cached region first, else lowest
     * delay), then applies it; the start notification is sent before the fetch and the end one
     * after a region is chosen.
     */
    override fun optimizeRegion(): ITask<RouteItemData> {
        return Tasker.just {
                    notifyService.notify("region_get_start", "", null)
                }.taskMap {
                    return@taskMap getRegionRouteData()
                }.taskMap {
                    return@taskMap findRouteItem(it, null)
                }.map {
                    notifyService.notify("region_get_end", "", null)
                    return@map it
                }.map {
                    return@map updateGatewayRouteInfo(it)
                }
                .toTask()
    }

    /**
     * A main router that is connected skips the fetch when the requested name equals the cached
     * one; since both may be null, a null request with no cached region also returns success at
     * once.
     */
    override fun chooseSpecifyRegion(region: String?): ITask<Unit> {
        if (mainRouter && connector.isConnectedNow()) {
            if (region == currentRegion?.regionName) {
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

    /**
     * Uses the supplied route data directly, so neither the cache nor the network request is
     * involved.
     */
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
                    // Entries whose region is null or empty are dropped; order follows routeList.
                    return@map routeList.mapNotNull { record -> record.region }.filterNot { name -> TextUtils.isEmpty(name) }
                }
                .toTask()
    }

    /**
     * Scans on a sub thread and delivers on the main thread; fails with code 910 when no entry is
     * chosen.
     */
    private fun findRouteItem(routeData: RegionRouteData, region: String?): ITask<RouteItemData> {
        return Tasker.empty<Any>()
                .runOnSubThread(UIHandler.sub())
                .hookMap<RouteItemData> { _, emitter ->
                    var chooseRoute: RouteItemData? = null
                    val currentRegion = currentRegion
                    // A null routeList behaves as empty and always ends in the 910 error.
                    val routeList: List<RouteItemData> = routeData.routeList ?: Collections.emptyList()
                    for (routeItem in routeList) {
                        if (TextUtils.isEmpty(routeItem.region)) {
                            continue
                        }
                        if (region == null) {
                            // Without a requested region, the cached region wins; otherwise take the lowest delay
                            val currentRegionName = currentRegion?.regionName
                            // Reaching the cached region stops the scan even if seekBestOne() is
                            // false, keeping any lowest-delay pick from earlier entries; e.g.
                            // A(80), B(40), then the cached region C yields C if its seekBestOne()
                            // is true, else B.
                            if (routeItem.region == currentRegionName) {
                                if (routeItem.seekBestOne()) {
                                    chooseRoute = routeItem
                                }
                                break
                            } else {
                                if (routeItem.seekBestOne()) {
                                    val tempChooseRoute = chooseRoute
                                    // Strictly less, so on equal minDelay the earlier entry is
                                    // kept.
                                    if (tempChooseRoute == null || routeItem.minDelay < tempChooseRoute.minDelay) {
                                        chooseRoute = routeItem
                                    }
                                }
                            }
                        } else {
                            // Only the first entry with this exact name is considered; if its
                            // seekBestOne() is false the result is the 910 error.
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

    /**
     * Applies bestIp and port, which sets routerChanged, and persists the region only for a main
     * router.
     */
    private fun updateGatewayRouteInfo(routeItem: RouteItemData): RouteItemData {
        mRegionId = routeItem.regionId
        updateRouter(routeItem.bestIp, routeItem.port)
        if (mainRouter) {
            cacheCurrentRegion(routeItem)
        }
        return routeItem
    }

    override fun getRegionRouteData(): ITask<RegionRouteData> {
        // Built before the cache check, so the package service is looked up even when cached data
        // is returned.
        val requestInfo = IGatewayService.GatewayRequestInfo().apply {
            servicePath = "approute"
            httpPath = "GetRegionRoute"
            method = "GetRegionRoute"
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
                    // Forwarded before the body is checked, so ipUpdater is called even when the
                    // response later fails with 909.
                    if (it.header.containsKey("Client-Ip")) {
                        val clientIp = it.header["Client-Ip"]!!
                        ipUpdater(clientIp)
                    }
                    if (!TextUtils.isEmpty(it.body)) {
                        val result = JSON.parseObject(it.body)
                        // Only Code 0 with a Data object is accepted; an empty body, another code
                        // or null Data throws 909 and nothing is cached, so the next call requests
                        // again.
                        if (result.getInteger("Code") == 0) {
                            regionRouteData = result.getObject("Data", RegionRouteData::class.java)
                        }
                    }
                    if (regionRouteData == null) {
                        throw RouterException(909)
                    }
                    mCacheRouterData = regionRouteData
                    return@map regionRouteData
                }
                .toTask()
    }

    /**
     * Looked up on first access and kept once non-null; if findService returns null, every access
     * throws NullPointerException.
     */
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
