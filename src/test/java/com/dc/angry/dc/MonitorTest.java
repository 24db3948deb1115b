/*
 * End-to-end Robolectric tests of the monitor plugins, run through the launched SDK activity and
 * the local gateway stub. They cover the dianchu monitor's lifecycle, custom and extension events,
 * engine notifications fanned out to observers, and big-data reports including app-open counts.
 * They also cover AppsFlyer event logging and remote-config flags and getters. Game-side calls go
 * through PlatformBridge.invoke with JSON-encoded string arguments, after a service's ref is
 * looked up with getService. Results are checked against what the stub received from this install,
 * or against the events the AppsFlyer and Firebase objects record.
 */
package com.dc.angry.dc;

import static com.dc.angry.dc.MonitorRig.find;
import static com.dc.angry.dc.MonitorRig.launch;
import static com.dc.angry.dc.MonitorRig.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.appsflyer.AppsFlyerLib;
import com.dc.angry.api.service.external.IMonitorService;
import com.dc.angry.api.service.external.IPluginUniqueService;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.api.service.internal.IGatewayInnerService;
import com.dc.angry.remoteconfig.IRemoteConfigService;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.talvilin.gok.PlatformBridge;
import com.talvilin.gok.SDKInterface;
import com.unity3d.player.UnityPlayer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class MonitorTest {
    @Rule
    public final MonitorRig rig = new MonitorRig();

    @Test
    public void dcMonitorReportsActiveEnterMainBackgroundCustomAndExtensionEvents() throws Exception {
        ActivityController<SDKInterface> app = launch();
        // Launch alone produces the active event and event_100.
        waitFor("active, enter-main", () -> !rig.sent("adtrace.v2", "active_event", "0").isEmpty() && !rig.events("event_100", "0").isEmpty());
        IMonitorService dc = find(IMonitorService.class, "dianchu");
        dc.doMonitor("关卡完成", "event_40", JSON.parseObject("{\"data\":{\"lv\":3}}"));
        dc.doMonitor("dc_extension", "event_41", JSON.parseObject("{\"data\":{\"stage\":\"boss\"}}"));
        // Pausing and stopping the activity is what yields event_101.
        app.pause().stop();
        waitFor("custom, ext, stop", () -> !rig.events("event_40", "0").isEmpty()
                && !rig.events("event_101", "0").isEmpty() && !rig.sent("adtrace.v2", "extension_event", "0").isEmpty());
        // The custom event's data object arrives as a JSON string in reserve1.
        assertEquals("{\"lv\":3}", rig.events("event_40", "0").get(0).getString("reserve1"));
        assertEquals(1, rig.events("event_100", "0").size());
        assertEquals(1, rig.events("event_101", "0").size());
        JSONObject extension = rig.sent("adtrace.v2", "extension_event", "0").get(0);
        assertEquals("boss", extension.getString("stage"));
        // Extension events carry the gateway's default region id.
        assertEquals(find(IGatewayInnerService.class, "").getDefaultRegionId(), extension.getString("logical_region_id"));
    }

    @Test
    public void engineNotifyReachesEveryObserverAndTheDianchuMonitor() throws Exception {
        List<JSONObject> calls = new CopyOnWriteArrayList<>();
        // Records each message sent to Unity whose payload is a JSON object.
        UnityPlayer.setMessageReceiver((go, method, msg) -> {
            if (msg.startsWith("{")) calls.add(JSON.parseObject(msg));
        });
        PlatformBridge bridge = launch().get().getBridge();
        long notify = ref(bridge, "NotifyService");
        // Registers ref 81 as an observer; notify must then reach it as an engine call carrying
        // that ref.
        bridge.invoke(notify, "observe", new String[]{"{\"ref\":81}"});
        // The second element of the notify result is expected to be empty.
        assertEquals("", bridge.invoke(notify, "notify", new String[]{"\"social_login_start\"", "\"FACEBOOK\"", "{\"uid\":\"u1\"}"})[1]);
        waitFor("observer, event_11", () -> !calls.isEmpty() && !rig.events("event_11", "0").isEmpty());
        assertEquals(81, calls.get(0).getLongValue("ref"));
        assertTrue(calls.get(0).getString("args").contains("FACEBOOK"));
        // The notify payload becomes reserve1 of event_11.
        assertEquals("{\"uid\":\"u1\"}", rig.events("event_11", "0").get(0).getString("reserve1"));
    }

    @Test
    public void bigDataReportsBeforeProtocolAppOpenAndCustomEvents() throws Exception {
        PlatformBridge bridge = launch().get().getBridge();
        waitFor("before_protocol", () -> !bigData("client_sdk_event").isEmpty());
        // A before_protocol client_sdk_event is reported without any call from the test.
        assertEquals("before_protocol", bigData("client_sdk_event").get(0).getJSONObject("data").getString("event_name"));
        bridge.invoke(ref(bridge, "BigDataMonitorService"), "doMonitor", new String[]{"\"level_up\"", "{\"lv\":3}"});
        waitFor("custom event", () -> !bigData("level_up").isEmpty());
        assertEquals("{\"lv\":3}", bigData("level_up").get(0).getString("data"));

        // Nothing in the SDK dispatches the protocol agreement; the test plays the host that would.
        Object agreement = find(IAndroidService.class, "").getLifeCycle().getOnAgreeProtocol();
        // getDeclaredMethod and setAccessible reach emit whatever its visibility.
        Method emit = agreement.getClass().getDeclaredMethod("emit", Object.class);
        emit.setAccessible(true);
        emit.invoke(agreement, true);
        // Each agreement sends one ClientOpenInfo report, and open_times counts up from 1.
        waitFor("first open", () -> bigData(null).size() == 1);
        emit.invoke(agreement, true);
        waitFor("second open", () -> bigData(null).size() == 2);
        assertEquals(1, bigData(null).get(0).getIntValue("open_times"));
        assertEquals(2, bigData(null).get(1).getIntValue("open_times"));
    }

    @Test
    public void appsFlyerLogsEventsAndNamesItsKeyAndId() {
        // Needs no launch: the AppsFlyer service is found and called directly.
        find(IMonitorService.class, "appsflyer").doMonitor("af_level", "event_40", JSON.parseObject("{\"lv\":3}"));
        String logged = AppsFlyerLib.getInstance().getLoggedEvents().toString();
        // The logged event name is followed by its values, with the event id added as track_id.
        assertTrue(logged, logged.contains("af_level {") && logged.contains("track_id=event_40"));
        Map<String, String> info = find(IPluginUniqueService.class, "appsflyer").getPluginExtraInfo();
        assertEquals("local-appsflyer-key", info.get("dev_key"));
        // Repeated calls must give equal info.
        assertEquals(info, find(IPluginUniqueService.class, "appsflyer").getPluginExtraInfo());
    }

    @Test
    public void remoteConfigSendsTheEventsOfFlagsOnAndAnswersItsGetters() throws Exception {
        List<String> firebase = FirebaseAnalytics.getInstance(null).getLoggedEvents();
        // Clearing the live list drops earlier entries, so only this test's events remain.
        firebase.clear();
        PlatformBridge bridge = launch().get().getBridge();
        IRemoteConfigService config = find(IRemoteConfigService.class, "");
        assertTrue(config.getBoolean("first_open_enabled"));
        assertEquals(120L, config.getLong("daily_reward_coins"));
        assertEquals(0.25, config.getDouble("event_drop_rate"), 1e-9);
        assertEquals("120", config.getString("daily_reward_coins"));
        bridge.invoke(ref(bridge, "Firebase"), "sendEvent", new String[]{"\"tutorial_begin\"", "{\"step\":1}"});
        // first_open appears before the bridge call; it is logged during launch, with the
        // first_open_enabled flag on.
        assertEquals("[first_open{}, tutorial_begin{step=1}]", firebase.toString());
    }

    private static long ref(PlatformBridge bridge, String service) {
        // getService is invoked on ref -1 with the name JSON-quoted; element 0 of the result is a
        // JSON object carrying the service's ref.
        return JSON.parseObject(bridge.invoke(-1, "getService", new String[]{"\"" + service + "\""})[0]).getLongValue("ref");
    }

    /** This install's bigdata reports under msgTag, or app-open reports for null. */
    private List<JSONObject> bigData(String msgTag) {
        List<JSONObject> reports = new ArrayList<>();
        for (JSONObject body : rig.sent("bigdata", null, "0")) {
            JSONObject info = body.getJSONObject("data");
            // null selects reports named ClientOpenInfo; any other tag is matched against
            // data.msg_tag.
            if (msgTag == null ? "ClientOpenInfo".equals(body.getString("name")) : msgTag.equals(info.getString("msg_tag"))) {
                reports.add(info);
            }
        }
        return reports;
    }
}
