/*
 * Robolectric tests of the dianchu monitor service against a local gateway stub. They check which
 * custom events are sent once per role and which are sent on every call. They also cover how a
 * refused event is retried, cached in the events preferences and replayed after the next connect,
 * and how repeat events that fail together are cleared from that cache. MonitorRig starts the stub
 * for each test and records what it received. Its waitFor idles the main looper and interrupts the
 * service's back-off sleeps, so retries run without real delays.
 */
package com.dc.angry.dc;

import static com.dc.angry.dc.MonitorRig.find;
import static com.dc.angry.dc.MonitorRig.launch;
import static com.dc.angry.dc.MonitorRig.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.service.external.IMonitorService;
import com.dc.angry.api.service.internal.IGatewayInnerService;
import com.dc.angry.base.task.Tasker;
import com.dc.angry.utils.sp.PreferManager;
import com.dc.stub.gateway.GatewayStubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DcMonitorServiceTest {
    @Rule
    public final MonitorRig rig = new MonitorRig();

    @Test
    public void onceOnlyEventsGoOncePerRoleAndRepeatEventsEveryTime() throws Exception {
        launch();
        IMonitorService dc = find(IMonitorService.class, "dianchu");
        dc.doMonitor("升级", "event_50", JSON.parseObject("{\"role_id\":\"r1\",\"data\":\"r1\"}"));
        // A once-only event's success is stored under the event id plus the role_id, here
        // "event_50r1" = 1.
        waitFor("first success", () -> PreferManager.useEvents().get("event_50r1", 0) == 1);
        dc.doMonitor("升级", "event_50", JSON.parseObject("{\"role_id\":\"r1\",\"data\":\"again\"}"));
        dc.doMonitor("升级", "event_50", JSON.parseObject("{\"role_id\":\"r2\",\"data\":\"r2\"}"));
        dc.doMonitor("充值", "event_51", JSON.parseObject("{\"isRepeat\":true}"));
        dc.doMonitor("充值", "event_51", JSON.parseObject("{\"isRepeat\":true}"));
        // event_50 reaches the server twice, for r1 and for r2, but not for r1's second call;
        // event_51 with isRepeat goes out both times.
        waitFor("r2, repeats", () -> rig.events("event_50", "0").size() == 2 && rig.events("event_51", "0").size() == 2);
        assertEquals("r2", rig.events("event_50", "0").get(1).getString("reserve1"));
        // Repeat events leave no sent mark under their id.
        assertEquals(0, (int) PreferManager.useEvents().get("event_51", 0));
    }

    @Test
    public void failedEventIsTriedFiveTimesCachedAndReplayedOnTheNextConnectOnly() throws Exception {
        launch();
        waitFor("active, enter-main", () -> !rig.sent("adtrace.v2", "active_event", "0").isEmpty() && !rig.events("event_100", "0").isEmpty());
        rig.server.setFailing("adtrace.v2", true);
        find(IMonitorService.class, "dianchu").doMonitor("首充", "event_60", JSON.parseObject("{\"data\":{\"gem\":60}}"));
        // The server refuses with code 500, and the service sends the event five times in all.
        waitFor("5 refusals", () -> rig.events("event_60", "500").size() >= 5);
        long settled = System.currentTimeMillis() + 500;
        // Waits half a second more to show that no sixth attempt follows.
        waitFor("no 6th", () -> System.currentTimeMillis() > settled);
        assertEquals(5, rig.events("event_60", "500").size());
        JSONObject cached = JSON.parseObject(PreferManager.useEvents().get("unsend_events", "{}")).getJSONObject("event_60");
        // The cache keeps the request path and the data, with isRepeat false since the call set
        // none.
        assertEquals("custom_event/false", cached.getString("path") + "/" + cached.getJSONObject("data").get("isRepeat"));
        assertEquals(0, (int) PreferManager.useEvents().get("event_60", 0));

        IGatewayInnerService gateway = find(IGatewayInnerService.class, "");
        // Stopping the stub drops the connection; a new stub on the same port and an explicit
        // connect then trigger the replay.
        rig.server.stop();
        waitFor("disconnect", () -> !gateway.isGatewayConnected());
        rig.server = GatewayStubServer.start(18600);
        gateway.startConnectDefaultGateway().await(new Tasker.StubAwait<>());
        waitFor("replay", () -> PreferManager.useEvents().get("event_60", 0) == 1
                && !PreferManager.useEvents().get("unsend_events", "{}").contains("event_60"));
        assertEquals(1, rig.events("event_60", "0").size());
        long quiet = System.currentTimeMillis() + 500;
        waitFor("quiet", () -> System.currentTimeMillis() > quiet);
        // rig.server is the new stub here, so this shows the reconnect sends no new active event
        // or event_100, only the cached event.
        assertTrue(rig.sent("adtrace.v2", "active_event", "0").isEmpty());
        assertTrue(rig.events("event_100", "0").isEmpty());
    }

    @Test
    public void repeatEventsThatFailTogetherLeaveNoCacheOnceTheirRetriesSucceed() throws Exception {
        launch();
        waitFor("active, enter-main", () -> !rig.sent("adtrace.v2", "active_event", "0").isEmpty() && !rig.events("event_100", "0").isEmpty());
        rig.server.setFailing("adtrace.v2", true);
        IMonitorService dc = find(IMonitorService.class, "dianchu");
        dc.doMonitor("充值", "event_52", JSON.parseObject("{\"isRepeat\":true}"));
        dc.doMonitor("充值", "event_52", JSON.parseObject("{\"isRepeat\":true}"));
        // Both failing sends must sit in the cache at the same time, counted by keys that start
        // with the event id.
        waitInFullBackOff(() -> cached("event_52") == 2);
        rig.server.setFailing("adtrace.v2", false);
        waitFor("retries", () -> rig.events("event_52", "0").size() == 2);
        waitFor("cache emptied", () -> cached("event_52") == 0);
    }

    /** Unlike waitFor, lets the 5 s first back-off run out, so both sends are cached before either retries. */
    private static void waitInFullBackOff(BooleanSupplier cond) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20_000; !cond.getAsBoolean(); Thread.sleep(50)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
    }

    private static long cached(String eventId) {
        // Counts cache entries whose key starts with eventId, since a repeat event can have
        // several.
        return JSON.parseObject(PreferManager.useEvents().get("unsend_events", "{}")).keySet().stream()
                .filter(key -> key.startsWith(eventId)).count();
    }
}
