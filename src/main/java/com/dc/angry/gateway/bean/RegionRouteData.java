/*
 * Fastjson maps the capitalised keys RouteList, Guide and Region onto these fields through their
 * JSONField names; a key missing from the JSON leaves its field null.
 */
package com.dc.angry.gateway.bean;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

/**
 * The "Data" object of the approute/GetRegionRoute answer.
 */
public class RegionRouteData {
    /**
     * Entries are parsed as RouteItemData, in the array's order.
     */
    @JSONField(name = "RouteList")
    private List<RouteItemData> routeList;
    @JSONField(name = "Guide")
    private String guide;
    @JSONField(name = "Region")
    private String region;

    public List<RouteItemData> getRouteList() {
        return routeList;
    }

    public void setRouteList(List<RouteItemData> routeList) {
        this.routeList = routeList;
    }

    public String getGuide() {
        return guide;
    }

    public void setGuide(String guide) {
        this.guide = guide;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }
}
