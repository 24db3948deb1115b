/*
 * doMonitor takes a track name, a track id and extra JSON.
 */
package com.dc.angry.api.service.external;

import com.alibaba.fastjson.JSONObject;

public interface IMonitorService {
    void doMonitor(String trackName, String trackId, JSONObject extra);
}
