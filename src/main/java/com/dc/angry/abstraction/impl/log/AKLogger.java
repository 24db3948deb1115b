/*
 * Turns events and monitor objects into ordered JSON records and sends them to the gateway,
 * keeping failed records in persistent storage until the next connect. event and doMonitor build a
 * record through report, and send looks up the gateway and distributes it. A failed distribute
 * calls hold, which appends the record to a stored JSON array and makes sure FLUSH_ON_CONNECT is
 * registered for the current dispatcher. On connect, flush empties that array and passes each
 * record back through send, so a record keeps cycling until a send of it succeeds.
 */
package com.dc.angry.abstraction.impl.log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.interfaces.gateway.IGatewayTcpMonitor;
import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.external.IGatewayService;
import com.dc.angry.api.service.internal.IGatewayInnerService;
import com.dc.angry.api.service.manager.IServiceDispatcher;
import com.dc.angry.base.task.Tasker;
import com.dc.angry.utils.log.Agl;
import com.dc.angry.utils.sp.PreferManager;

/**
 * Big-data reports: each record goes to the gateway's "bigdata" service; without a gateway it is only logged.
 * A record the gateway cannot take yet (at application create, before init) waits in the events store and
 * goes out on the next gateway connect.
 */
public final class AKLogger {

    /**
     * Key in the events store; its value is a JSON array of record strings, each a full report
     * body.
     */
    private static final String KEY_PENDING = "ak_pending";

    /**
     * Calls flush on every connect of the gateway it is registered with; the default monitor
     * ignores disconnects.
     */
    private static final IGatewayTcpMonitor FLUSH_ON_CONNECT = new IGatewayTcpMonitor.DefaultGatewayTcpMonitor() {
        @Override
        public void onConnected() {
            flush();
        }
    };

    /**
     * The dispatcher whose gateway has FLUSH_ON_CONNECT registered.
     */
    private static IServiceDispatcher sWatched;

    private AKLogger() {
    }

    public static void event(String category, String name, JSONObject data) {
        report(category, name, data);
    }

    public static void doMonitor(Object info) {
        // A null info throws at getClass. The name is the simple class name, so an object of class
        // Foo gives the name "Foo".
        report("monitor", info.getClass().getSimpleName(), JSON.toJSON(info));
    }

    public static void info(String msg) {
        Agl.i(msg);
    }

    private static void report(String category, String name, Object data) {
        // The true flag makes fastjson keep insertion order, so the text always reads category,
        // name, data.
        JSONObject body = new JSONObject(true);
        body.put("category", category);
        body.put("name", name);
        body.put("data", data);
        send(body.toJSONString());
    }

    private static void send(String json) {
        IGatewayService gatewayService = ServiceFinderProxy.findService(IGatewayService.class);
        if (gatewayService == null) {
            Agl.i("[AKLogger] no gateway, not sent: " + json);
            return;
        }
        IGatewayService.GatewayRequestInfo req = new IGatewayService.GatewayRequestInfo();
        req.servicePath = "bigdata";
        req.httpPath = "Report";
        req.setBody(json);
        // Only failure is handled: success is ignored, and the unchanged JSON text goes to hold,
        // so a retry resends it byte for byte.
        gatewayService.distribute(req).await(new Tasker.StubAwait<IGatewayService.GatewayRespondInfo>() {
            @Override
            public void onError(Throwable e) {
                hold(json);
            }
        });
    }

    private static synchronized void hold(String json) {
        JSONArray pending = JSON.parseArray(PreferManager.useEvents().get(KEY_PENDING, "[]"));
        pending.add(json);
        PreferManager.useEvents().set(KEY_PENDING, pending.toJSONString());
        IServiceDispatcher dispatcher = ServiceFinderProxy.getServiceDispatcher();
        // Comparing with the last dispatcher registers the monitor once per dispatcher instead of
        // once per held record.
        if (sWatched != dispatcher) {
            sWatched = dispatcher;
            ServiceFinderProxy.findService(IGatewayInnerService.class).registerGatewayMonitor(FLUSH_ON_CONNECT);
        }
    }

    private static void flush() {
        JSONArray pending;
        // Reading and clearing under the same lock as hold means a record held meanwhile lands in
        // the fresh array and is not lost; the sends run after the lock is released.
        synchronized (AKLogger.class) {
            pending = JSON.parseArray(PreferManager.useEvents().get(KEY_PENDING, "[]"));
            PreferManager.useEvents().set(KEY_PENDING, "[]");
        }
        for (int i = 0; i < pending.size(); i++) {
            send(pending.getString(i));
        }
    }
}
