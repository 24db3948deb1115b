/*
 * Declares the routing state behind a gateway connection: current region id, host and port,
 * initialisation from a list of string pairs plus a region, and tasks that set up the route, fetch
 * region route data or the region list, choose a named region, or pick a better route item.
 */
package com.dc.angry.gateway.api;

import com.dc.angry.api.service.external.IGatewayService;
import com.dc.angry.base.arch.tuple.Tuple2;
import com.dc.angry.base.task.ITask;
import com.dc.angry.gateway.bean.RegionRouteData;
import com.dc.angry.gateway.bean.RouteItemData;

import java.util.List;

import kotlin.Unit;

public interface IRouterManager {

    String getRegionId();

    String getHost();

    String getPort();

    void updateRegionId(String regionId);

    void updateRouter(String host, String port);

    void initialize(List<Tuple2<String, String>> gatewayList, String region);

    boolean isRouteSetup();

    ITask<Unit> setup();

    void connected();

    boolean isRouterChanged();

    IGatewayService.RegionInfo getCurrentRegion();

    void cacheCurrentRegion(RouteItemData routeItem);

    boolean isMainRouter();

    ITask<RouteItemData> optimizeRegion();

    ITask<Unit> chooseSpecifyRegion(String region);

    ITask<Unit> chooseSpecifyRegion(RegionRouteData regionRouteData, String region);

    ITask<List<String>> getRegionList();

    ITask<RegionRouteData> getRegionRouteData();
}
