/*
 * Holds one route entry, read by fastjson from the capitalized keys Ip, Port, Url, Region and
 * LogicalRegionId. seekBestOne picks the entry's lowest-latency IP by pinging every listed IP on
 * the shared port. bestIp and minDelay are filled only by seekBestOne or their setters.
 */
package com.dc.angry.gateway.bean;

import com.alibaba.fastjson.annotation.JSONField;
import com.dc.angry.gateway.ping.Ping;
import com.dc.angry.gateway.ping.PingResult;
import com.dc.angry.utils.common.ConvertUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RouteItemData {
    @JSONField(name = "Ip")
    private List<String> ips;
    @JSONField(name = "Port")
    private String port;
    @JSONField(name = "Url")
    private List<String> urls;
    @JSONField(name = "Region")
    private String region;
    @JSONField(name = "LogicalRegionId")
    private String regionId;

    private String bestIp; //延迟最低的ip
    /**
     * Starts far above any real ping time, so the first measured delay is smaller.
     */
    private float minDelay = 2.1474836E9F; //最短延迟时间

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public List<String> getIps() {
        return ips;
    }

    public void setIps(List<String> ips) {
        this.ips = ips;
    }

    public List<String> getUrls() {
        return urls;
    }

    public void setUrls(List<String> urls) {
        this.urls = urls;
    }

    public String getBestIp() {
        return ConvertUtils.notNull(bestIp);
    }

    public void setBestIp(String bestIp) {
        this.bestIp = bestIp;
    }

    public float getMinDelay() {
        return minDelay;
    }

    public void setMinDelay(float minDelay) {
        this.minDelay = minDelay;
    }

    public String getRegionId() {
        return regionId;
    }

    public void setRegionId(String regionId) {
        this.regionId = regionId;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public boolean seekBestOne() {
        // 对所有ip进行ping并选择最快的Ip
        if (ips == null) {
            return false;
        }

        boolean isFind = false;
        // Keying by IP means a repeated IP is pinged once, and every IP is paired with the same
        // port.
        Map<String, String> ipPortStringMap = new HashMap<>();
        for (String ip : ips) {
            ipPortStringMap.put(ip, port);
        }
        List<PingResult> pingResultList = Ping.concurrencyPing(ipPortStringMap);
        if (pingResultList.size() == 0) {
            return false;
        }

        for (PingResult pingResult : pingResultList) {
            // The first reachable result is always taken through !isFind, even if minDelay still
            // holds a value from an earlier call. After that, only a strictly faster result
            // replaces it. With reachable times 40, 25, 25, the first 25 wins.
            if (pingResult != null && pingResult.isReachable() && (!isFind || pingResult.timeTaken < getMinDelay())) {
                setBestIp(pingResult.ip);
                setMinDelay(pingResult.timeTaken);
                isFind = true;
            }
        }
        // Returns false when nothing was reachable, leaving bestIp and minDelay as they were.
        return isFind;
    }
}
