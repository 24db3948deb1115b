package com.dc.angry.dc;

import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.internal.IGatewayInnerService;
import com.dc.angry.utils.common.DeviceUtil;
import com.dc.angry.utils.sp.PreferManager;
import com.dc.stub.gateway.GatewayStubServer;
import com.talvilin.gok.SDKInterface;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The gateway stand-in for one test and what this install reported to it. */
public class MonitorRig extends ExternalResource {
    public GatewayStubServer server;

    @Override
    protected void before() throws Exception {
        server = GatewayStubServer.start(18600);
    }

    @Override
    protected void after() {
        server.stop();
    }

    public static <T> T find(Class<T> type, String extra) {
        return ServiceFinderProxy.findService("", type, extra);
    }

    /** Region events count as reported on an earlier run: their first-run retries stay out of the cache. */
    public static ActivityController<SDKInterface> launch() throws InterruptedException {
        PreferManager.useEvents().set("event_7", 1);
        PreferManager.useEvents().set("event_8", 1);
        ActivityController<SDKInterface> controller = Robolectric.buildActivity(SDKInterface.class).setup();
        waitFor("gateway connect", find(IGatewayInnerService.class, "")::isGatewayConnected);
        return controller;
    }

    /** Idles the main looper until cond holds (10 s at most), interrupting DcMonitorService's back-off sleeps. */
    public static void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; !cond.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                String stack = Arrays.toString(t.getStackTrace());
                if (t.getState() == Thread.State.TIMED_WAITING && stack.contains("Thread.sleep") && stack.contains("DcMonitorService")) {
                    t.interrupt();
                }
            }
        }
    }

    /** Bodies this install sent to service (at path, or any) answered with code ("0", or "500" refused). */
    public List<JSONObject> sent(String service, String path, String code) {
        List<JSONObject> bodies = new ArrayList<>();
        for (JSONObject entry : server.received(service)) {
            if (DeviceUtil.getCachedUUID().equals(entry.getString("client")) && code.equals(entry.getString("code"))
                    && (path == null || path.equals(entry.getString("path")))) {
                bodies.add(JSON.parseObject(entry.getString("body")));
            }
        }
        return bodies;
    }

    /** This install's custom events eventId, answered with code. */
    public List<JSONObject> events(String eventId, String code) {
        List<JSONObject> bodies = sent("adtrace.v2", "custom_event", code);
        bodies.removeIf(body -> !eventId.equals(body.getString("event_id")));
        return bodies;
    }
}
