package com.dc.angry.abstraction.impl.log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.external.IGatewayService;
import com.dc.angry.base.task.Tasker;
import com.dc.angry.utils.log.Agl;

/**
 * Big-data reports: each record goes to the gateway's "bigdata" service; without a gateway it is only logged.
 */
public final class AKLogger {

    private AKLogger() {
    }

    public static void event(String category, String name, JSONObject data) {
        report(category, name, data);
    }

    public static void doMonitor(Object info) {
        report("monitor", info.getClass().getSimpleName(), JSON.toJSON(info));
    }

    public static void info(String msg) {
        Agl.i(msg);
    }

    private static void report(String category, String name, Object data) {
        JSONObject body = new JSONObject(true);
        body.put("category", category);
        body.put("name", name);
        body.put("data", data);
        String json = body.toJSONString();

        IGatewayService gatewayService = ServiceFinderProxy.findService(IGatewayService.class);
        if (gatewayService == null) {
            Agl.i("[AKLogger] no gateway, not sent: " + json);
            return;
        }
        IGatewayService.GatewayRequestInfo req = new IGatewayService.GatewayRequestInfo();
        req.servicePath = "bigdata";
        req.httpPath = "Report";
        req.setBody(json);
        gatewayService.distribute(req).await(new Tasker.StubAwait<>());
    }
}
