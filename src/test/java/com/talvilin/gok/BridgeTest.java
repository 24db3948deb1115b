/*
 * Exercises the bridge the game engine uses to reach SDK services, under Robolectric. Engine calls
 * go through PlatformBridge.invoke with a reference number, a function name and JSON-text
 * arguments. The returned pair holds the JSON-text value, plus an error JSON that is empty on
 * success. Calls on reference -1 reach getService and getServiceWithExtra, which answer {"ref":n}
 * for later calls. Messages from the SDK arrive through the UnityPlayer receiver set in setUp, are
 * kept in mEngine and are found by engineGot. Each test calls launch itself, after any setup the
 * activity has to see.
 */
package com.talvilin.gok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.appsflyer.AppsFlyerLib;
import com.dc.angry.api.interfaces.IAndroidLifeCycle;
import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.api.service.internal.IPushInnerService;
import com.dc.angry.base.arch.action.Action1;
import com.dc.angry.cross.processor.api.IDataConverter.ToEngineData;
import com.dc.angry.cross.processor.api.IType;
import com.dc.angry.cross.processor.impl.ProcessorDelegate;
import com.dc.angry.dc.MonitorRig;
import com.dc.stub.gateway.GatewayStubServer;
import com.dianchu.chaosgateway.MessageProtos;
import com.facebook.appevents.AppEventsLogger;
import com.ljoy.chatbot.sdk.ELvaChatServiceSdk;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * These fields are public only so converterRules can read their generic types with getField,
     * which finds public fields alone. They are never assigned.
     */
    public List<Long> mLongs;
    public Map<String, Integer> mMap;
    public Action1<Long> mAction;

    /**
     * The list is copy-on-write, so engineGot iterates over a snapshot and an append during the
     * loop cannot throw ConcurrentModificationException.
     */
    private final List<JSONObject> mEngine = new CopyOnWriteArrayList<>();
    private ActivityController<SDKInterface> mController;
    private PlatformBridge mBridge;

    @Before
    public void setUp() {
        // Keeps only messages for object __sdk_go and method __SDKBridgeCall. Each one parses to
        // an object holding the callback ref, the function name fn and the args array that the
        // tests match on.
        UnityPlayer.setMessageReceiver((gameObject, method, message) -> {
            if ("__sdk_go".equals(gameObject) && "__SDKBridgeCall".equals(method)) {
                mEngine.add(JSON.parseObject(message));
            }
        });
    }

    @After
    public void tearDown() {
        UnityPlayer.setMessageReceiver(null);
    }

    /**
     * Kept out of setUp so a test can register lifecycle listeners or start servers before the
     * activity is created.
     */
    private void launch() {
        mController = Robolectric.buildActivity(SDKInterface.class).setup();
        mBridge = mController.get().getBridge();
    }

    private String[] call(long ref, String fn, String... args) {
        return mBridge.invoke(ref, fn, args);
    }

    /**
     * Fails with the error JSON as the assertion message when the call failed; otherwise reads ref
     * out of a value such as {"ref":n}.
     */
    private long ref(String[] result) {
        assertEquals(result[1], "", result[1]);
        return JSON.parseObject(result[0]).getLongValue("ref");
    }

    private long service(String name) {
        return ref(call(-1, "getService", JSON.toJSONString(name)));
    }

    /**
     * Polls for up to 500 rounds. Each round runs the main looper's pending tasks, scans every
     * collected message for the ref and fn, then sleeps 20 ms. This gives background work about 10
     * s before the failure lists all messages.
     */
    private JSONObject engineGot(long ref, String fn) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (JSONObject c : mEngine) {
                if (c.getLongValue("ref") == ref && fn.equals(c.getString("fn"))) {
                    return c;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("engine got no " + fn + " on " + ref + ": " + mEngine);
    }

    @Test
    public void engineCallsServiceFromPresetWithResultAndCallback() throws Exception {
        // Port 0 lets the system pick a free port, which is read back with getAddress. Every path
        // answers 200 with the body pong.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "pong".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            launch();
            long net = service("NetService");
            assertEquals("false", call(net, "isCdnInReleaseEnv")[0]);
            // httpGet gives a task reference. await on it returns an empty value at once and names
            // callback ref 501. That ref later gets onSuccess, whose first argument is JSON
            // holding the body under result.
            long task = ref(call(net, "httpGet", "{\"url\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/\",\"body\":\"\"}"));
            assertEquals("", call(task, "await", "{\"ref\":501}")[0]);
            JSONObject reply = engineGot(501, "onSuccess");
            assertEquals("pong", JSON.parseObject(reply.getJSONArray("args").getString(0)).getString("result"));

            long device = service("DeviceService");
            assertEquals("", call(device, "requestPermission", "[\"android.permission.CAMERA\"]", "{\"ref\":502}")[0]);
            // The permission result is fed back with the request code Robolectric recorded. The
            // grant value 0 is PERMISSION_GRANTED, which the engine receives as call with the
            // argument true.
            int requestCode = shadowOf(mController.get()).getLastRequestedPermission().requestCode;
            mController.get().onRequestPermissionsResult(requestCode, new String[]{"android.permission.CAMERA"}, new int[]{0});
            assertEquals(Arrays.asList("true"), engineGot(502, "call").getJSONArray("args").toJavaList(String.class));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void activityHandsEveryCallbackToTheServices() {
        List<IAndroidLifeCycle.Type> seen = new ArrayList<>();
        // Listeners for every type are registered before launch, so OnCreate is the first type
        // seen.
        IAndroidLifeCycle lifeCycle = ServiceFinderProxy.findService(IAndroidService.class).getLifeCycle();
        for (IAndroidLifeCycle.Type type : IAndroidLifeCycle.Type.values()) {
            lifeCycle.register(type, args -> seen.add(type));
        }
        launch();
        SDKInterface activity = mController.get();
        mController.pause().stop().restart().newIntent(new Intent("x")).resume();
        activity.onActivityResult(1, 0, null);
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        activity.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        mController.pause().stop().destroy();
        for (IAndroidLifeCycle.Type type : IAndroidLifeCycle.Type.values()) {
            // OnApplicationCreate is exempt, because Robolectric creates the application before
            // the test body registers its listeners.
            assertTrue(type + " in " + seen, type == IAndroidLifeCycle.Type.OnApplicationCreate || seen.contains(type));
        }
        assertEquals(IAndroidLifeCycle.Type.OnCreate, seen.get(0));
        assertEquals(IAndroidLifeCycle.Type.OnDestroy, seen.get(seen.size() - 1));
    }

    @Test
    public void converterRules() throws Exception {
        // toValue parses engine text into the requested type. "TRUE" gives true but "1" gives
        // false. A char reads from its numeric code, and non-numeric "A" falls back to '0'.
        // Strings are JSON-quoted, list elements follow the declared generic type, and a Runnable
        // built from a ref comes back null.
        ProcessorDelegate d = ProcessorDelegate.Instance;
        assertEquals(true, d.toValue(IType.from(boolean.class), "TRUE"));
        assertEquals(false, d.toValue(IType.from(Boolean.class), "1"));
        assertEquals('A', d.toValue(IType.from(char.class), "65"));
        assertEquals('0', d.toValue(IType.from(char.class), "A"));
        assertEquals(7, d.toValue(IType.from(int.class), "7"));
        assertEquals("s", d.toValue(IType.from(String.class), "\"s\""));
        assertEquals(Long.class, ((List<?>) d.toValue(IType.from(getClass().getField("mLongs").getGenericType()), "[1,2]")).get(0).getClass());
        assertEquals(3, ((Map<?, ?>) d.toValue(IType.from(getClass().getField("mMap").getGenericType()), "{\"a\":3}")).get("a"));
        assertNull(d.toValue(IType.from(Runnable.class), "{\"ref\":9}"));

        // toString reverses toValue. A char is written as its code, a null string as null, a
        // callback as an object with a new ref, and an exception as error JSON with sdkCode.
        assertEquals("65", d.toString(new ToEngineData(char.class, 'A')));
        assertEquals("[1,2]", d.toString(new ToEngineData(List.class, Arrays.asList(1, 2))));
        assertEquals("\"s\"", d.toString(new ToEngineData(String.class, "s")));
        assertNull(d.toString(new ToEngineData(String.class, null)));
        assertTrue(JSON.parseObject(d.toString(new ToEngineData(Runnable.class, (Runnable) () -> { }))).containsKey("ref"));
        assertTrue(JSON.parseObject(d.toString(new ToEngineData(Object.class, new IllegalStateException("x")))).containsKey("sdkCode"));

        launch();
        // The Action1 built from ref 601 sends call to that ref, with 5L written as "5".
        @SuppressWarnings("unchecked")
        Action1<Long> action = (Action1<Long>) d.toValue(IType.from(getClass().getField("mAction").getGenericType()), "{\"ref\":601}");
        action.call(5L);
        assertEquals("5", engineGot(601, "call").getJSONArray("args").getString(0));

        assertEquals("", call(service("PushService"), "registerPushListener", "{\"ref\":602}")[0]);
        // A push with service path mail/new reaches the listener registered under ref 602 as
        // onPush, with the quoted path and a quoted empty string.
        ServiceFinderProxy.findService(IPushInnerService.class).handlePushRespond(
                MessageProtos.Message.newBuilder().setServicePath("mail/new").build());
        assertEquals(Arrays.asList("\"mail/new\"", "\"\""), engineGot(602, "onPush").getJSONArray("args").toJavaList(String.class));
    }

    @Test
    public void referenceRules() {
        launch();
        // Each getService gives a fresh ref, even for the same service, and unRef drops only the
        // ref given; unRef(-1) leaves the root usable. After destroy every old ref fails, and
        // getService answers ref 0 with no error.
        long first = service("NetService");
        long second = service("NetService");
        assertTrue(first != second);
        mBridge.unRef(first);
        assertFalse(call(first, "isCdnInReleaseEnv")[1].isEmpty());
        assertEquals("false", call(second, "isCdnInReleaseEnv")[0]);
        mBridge.unRef(-1);
        service("NetService");

        mController.pause().stop().destroy();
        assertFalse(call(second, "isCdnInReleaseEnv")[1].isEmpty());
        assertEquals(0, service("NetService"));
    }

    @Test
    public void failedCallsComeBackAsExRuleJson() throws Exception {
        launch();
        // Two calls fail at once with an empty value: an unknown function, and an argument that is
        // not JSON (NetService without quotes). Both give sdkCode 100001, code 210001, a message,
        // a stack with its cause and an extra object.
        for (String[] result : Arrays.asList(call(-1, "noSuchMethod"), call(-1, "getService", "NetService"))) {
            assertEquals("", result[0]);
            JSONObject error = JSON.parseObject(result[1]);
            assertEquals(100001, error.getIntValue("sdkCode"));
            assertEquals(210001, error.getIntValue("code"));
            assertFalse(error.getString("msg").isEmpty());
            assertTrue(error.getString("stack"), error.getString("stack").contains("Caused by"));
            assertTrue(error.get("extra") instanceof JSONObject);
        }
        assertTrue(call(-1, "noSuchMethod")[1].contains("NoSuchMethodException"));

        // A failure inside an awaited task comes back later instead, as onError with sdkCode
        // 103001.
        long task = ref(call(service("NetService"), "httpGet", "{\"url\":\"\"}"));
        call(task, "await", "{\"ref\":701}");
        JSONObject error = JSON.parseObject(engineGot(701, "onError").getJSONArray("args").getString(0));
        assertEquals(103001, error.getIntValue("sdkCode"));
        assertEquals(210001, error.getIntValue("code"));
    }

    @Test
    public void backKeyGoesToTheGameWhenItCaresAboutExit() throws Exception {
        launch();
        // With an observer registered, back-key down and up reach the engine as app_key_event, and
        // the activity does not finish.
        call(service("NotifyService"), "observe", "{\"ref\":801}");
        mController.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        mController.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("\"app_key_event\"", engineGot(801, "call").getJSONArray("args").getString(0));
        assertFalse(mController.get().isFinishing());
    }

    @Test
    public void engineReachesThePluginServicesByTheirNames() throws Exception {
        // MonitorRig.launch builds the activity here instead of launch. The gateway stub on port
        // 18600 is what rig.events reads the DcMonitor event back from.
        MonitorRig rig = new MonitorRig();
        rig.server = GatewayStubServer.start(18600);
        try {
            mController = MonitorRig.launch();
            mBridge = mController.get().getBridge();
            Application app = RuntimeEnvironment.getApplication();
            String pkg = app.getPackageName();
            int version = app.getPackageManager().getPackageInfo(pkg, 0).versionCode;
            // The main expansion file is named main.<versionCode>.<package>.obb under
            // Android/obb/<package>. Creating it makes isObbExist with 0 true, while 2 stays
            // false.
            File main = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + pkg + "/main." + version + "." + pkg + ".obb");
            main.getParentFile().mkdirs();
            assertTrue(main.createNewFile());
            long obb = service("ObbService");
            assertEquals("true", call(obb, "isObbExist", "0")[0]);
            assertEquals("false", call(obb, "isObbExist", "2")[0]);

            PackageInfo store = new PackageInfo();
            store.packageName = "com.android.vending";
            shadowOf(app.getPackageManager()).installPackage(store);
            call(ref(call(service("ReviewService"), "review")), "await", "{\"ref\":901}");
            assertEquals("true", engineGot(901, "onSuccess").getJSONArray("args").getString(0));

            assertEquals("120", call(service("RemoteConfigService"), "getLong", "\"daily_reward_coins\"")[0]);

            ELvaChatServiceSdk.getCalls().clear();
            call(service("FAQService"), "showFAQ", "{\"title\":\"FAQ\",\"uid\":\"u1\",\"roleName\":\"Hero\",\"language\":\"en\"}");
            call(service("StaffService"), "showStaffWindow", "{\"uid\":\"u2\",\"language\":\"en\"}");
            String calls = ELvaChatServiceSdk.getCalls().toString();
            // The FAQ and staff windows reach ELvaChatServiceSdk, whose recorded calls list
            // showElva with the role name before the uid.
            assertTrue(calls, calls.contains("showElva[Hero, u1,") && calls.contains("showConversation[u2,"));

            String[] facebook = call(-1, "getServiceWithExtra", "\"PluginUniqueService\"", "\"facebook\"");
            assertEquals("{\"app_id\":\"100000000000001\"}", call(ref(facebook), "getPluginExtraInfo")[0]);

            // Each monitor forwards to its own backend. AppsFlyer logs the track id, Facebook logs
            // the event name with its values, and DcMonitor sends event_42 through the gateway,
            // where reserve1 carries the data object as JSON.
            call(service("AppsFlyer"), "doMonitor", "\"af_level\"", "\"event_43\"", "{\"lv\":3}");
            assertTrue(AppsFlyerLib.getInstance().getLoggedEvents().toString().contains("track_id=event_43"));
            call(service("FacebookMonitor"), "doMonitor", "\"boss_kill\"", "\"\"", "{\"lv\":9}");
            assertTrue(AppEventsLogger.loggedEvents().contains("boss_kill{lv=9}"));
            call(service("DcMonitor"), "doMonitor", "\"boss\"", "\"event_42\"", "{\"data\":{\"lv\":9}}");
            MonitorRig.waitFor("event_42", () -> !rig.events("event_42", "0").isEmpty());
            assertEquals("{\"lv\":9}", rig.events("event_42", "0").get(0).getString("reserve1"));
        } finally {
            // Stops the gateway stub even when an assertion fails, so port 18600 is free again.
            rig.server.stop();
        }
    }
}
