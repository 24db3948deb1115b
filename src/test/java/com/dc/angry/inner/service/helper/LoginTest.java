/*
 * Drives the login, social, share and monitor services end to end under Robolectric against a
 * GatewayStubServer that is started before each test and stopped after it. setUp launches
 * SDKInterface and waits for the gateway to connect. It then subscribes to INotifyService, so each
 * event whose name contains "login" is appended to mNotes as "event/channel", and the tests
 * compare mNotes with exact lists. Tasks are awaited through start, result and await, which poll
 * the main looper until a value or an error lands in an AtomicReference. finish also answers the
 * activity's next startActivityForResult with a chosen result code and Intent, so each login or
 * share outcome can be driven from the test. MigrateDataTest reuses the static helpers.
 */
package com.dc.angry.inner.service.helper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.interfaces.gateway.IGatewayTcpMonitor;
import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.external.IDeviceService;
import com.dc.angry.api.service.external.IGatewayService.GatewayExFactory;
import com.dc.angry.api.service.external.ILoginService;
import com.dc.angry.api.service.external.IMonitorService;
import com.dc.angry.api.service.external.INotifyService;
import com.dc.angry.api.service.external.IPluginUniqueService;
import com.dc.angry.api.service.external.IShareService;
import com.dc.angry.api.service.helper.ILoginHelper;
import com.dc.angry.api.service.internal.IGatewayInnerService;
import com.dc.angry.api.service.internal.ISocialService;
import com.dc.angry.api.service.internal.IUserService;
import com.dc.angry.base.ex.DcEx;
import com.dc.angry.base.task.ITask;
import com.dc.angry.base.task.Tasker;
import com.dc.stub.gateway.GatewayStubServer;
import com.facebook.appevents.AppEventsLogger;
import com.talvilin.gok.PlatformBridge;
import com.talvilin.gok.SDKInterface;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private GatewayStubServer mServer;
    private SDKInterface mActivity;
    /**
     * A CopyOnWriteArrayList lets the observer append while the test thread iterates or compares
     * the list, without a ConcurrentModificationException.
     */
    private final List<String> mNotes = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        mServer = GatewayStubServer.start(18600);
        mActivity = launchConnected();
        // The filter is a substring match, so both device_login_* and social_login_* events are
        // kept.
        find(INotifyService.class, "").observe((e, channel, data) -> {
            if (e.contains("login")) mNotes.add(e + "/" + channel);
        });
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** Launches the activity and waits until the gateway has connected to its chosen region. */
    static SDKInterface launchConnected() throws Exception {
        AtomicBoolean connected = new AtomicBoolean();
        // The monitor is registered before the activity is built, so a connect that happens during
        // setup() is still observed.
        find(IGatewayInnerService.class, "").registerGatewayMonitor(new IGatewayTcpMonitor.DefaultGatewayTcpMonitor() {
            @Override
            public void onConnected() {
                connected.set(true);
            }
        });
        SDKInterface activity = Robolectric.buildActivity(SDKInterface.class).setup().get();
        waitUntil(connected::get);
        return activity;
    }

    /**
     * The extra string picks a variant of the service, such as "facebook", "google" or "device";
     * an empty string asks for the default one.
     */
    static <T> T find(Class<T> type, String extra) {
        return ServiceFinderProxy.findService("", type, extra);
    }

    /**
     * Subscribes without blocking. Success and failure write into the same reference, so callers
     * tell them apart by type; code() casts errors to DcEx. A task that succeeds with null leaves
     * the reference null, and result() then times out.
     */
    static <T> AtomicReference<Object> start(ITask<T> task) {
        AtomicReference<Object> out = new AtomicReference<>();
        task.await(new Tasker.StubAwait<T>() {
            @Override public void onSuccess(T value) { out.set(value); }
            @Override public void onError(Throwable e) { out.set(e); }
        });
        return out;
    }

    static Object result(AtomicReference<Object> out) throws Exception {
        waitUntil(() -> out.get() != null);
        return out.get();
    }

    static <T> Object await(ITask<T> task) throws Exception {
        return result(start(task));
    }

    /**
     * Polls every 20 ms for at most 10 s, idling the Robolectric main looper each round so posted
     * callbacks can run. When the deadline passes, assertTrue fails with "timed out". A condition
     * that is already true returns without idling.
     */
    static void waitUntil(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /**
     * A success value or a non-DcEx error throws ClassCastException here, which fails the test.
     */
    static int code(Object error) {
        return ((DcEx) error).getCode();
    }

    /**
     * The task must be started first so that it launches its activity for result.
     * getNextStartedActivityForResult would otherwise have nothing to return, and receiveResult
     * would have nothing to answer.
     */
    private <T> Object finish(ITask<T> task, int resultCode, Intent data) throws Exception {
        AtomicReference<Object> out = start(task);
        shadowOf(mActivity).receiveResult(shadowOf(mActivity).getNextStartedActivityForResult().intent, resultCode, data);
        return result(out);
    }

    private static IShareService.ShareInfo shareInfo(String type, String data) {
        IShareService.ShareInfo info = new IShareService.ShareInfo();
        info.shareType = type;
        info.shareData = data;
        return info;
    }

    private static ITask<String> login(String extra) {
        return find(ILoginService.class, extra).login();
    }

    @Test
    public void deviceLoginFromEngineKeepsSessionAndDeviceId() throws Exception {
        IDeviceService device = find(IDeviceService.class, "");
        assertEquals("", device.getDcDeviceId());
        List<String> replies = new CopyOnWriteArrayList<>();
        // Keeps only the reply to the await whose callback ref is 901, and skips the onSubscribe
        // message sent for the same ref.
        UnityPlayer.setMessageReceiver((go, method, msg) -> {
            if (msg.contains("\"ref\":901") && !msg.contains("onSubscribe")) replies.add(msg);
        });
        PlatformBridge bridge = mActivity.getBridge();
        // The calls chain by ref. The first element of each returned array is JSON holding a ref:
        // the service ref becomes the target of login, and the task ref from login becomes the
        // target of await. The await argument names callback ref 901, and the string arguments are
        // passed JSON-quoted.
        long service = JSON.parseObject(bridge.invoke(-1, "getServiceWithExtra", new String[]{"\"LoginService\"", "\"device\""})[0]).getLongValue("ref");
        long task = JSON.parseObject(bridge.invoke(service, "login", new String[0])[0]).getLongValue("ref");
        bridge.invoke(task, "await", new String[]{"{\"ref\":901}"});
        waitUntil(() -> !replies.isEmpty());
        JSONObject reply = JSON.parseObject(replies.get(0));
        assertEquals("onSuccess", reply.getString("fn"));
        assertTrue(reply.getString("args").contains("device"));
        // Exactly one start note and one end note appear, both on the DEVICE channel and in that
        // order.
        assertEquals(Arrays.asList("device_login_start/DEVICE", "device_login_end/DEVICE"), mNotes);

        IUserService user = find(IUserService.class, "");
        String userId = user.getUserId();
        String dcDeviceId = device.getDcDeviceId();
        assertFalse(userId.isEmpty());
        assertNotNull(user.getSessionToken());
        assertFalse(dcDeviceId.isEmpty());
        // Logging in with "device" a second time resolves to "device" again and leaves the stored
        // user id and dc device id unchanged.
        assertEquals("device", await(login("device")));
        assertEquals(userId, user.getUserId());
        assertEquals(dcDeviceId, device.getDcDeviceId());
    }

    @Test
    public void facebookLoginAndUidAndToken() throws Exception {
        // The result Intent carries the user in the fb_user extra. The task resolves to a JSON
        // string whose user_id must match IUserService.
        Object login = finish(login("facebook"), Activity.RESULT_OK, new Intent().putExtra("fb_user", "fb-1"));
        JSONObject data = JSON.parseObject((String) login);
        assertEquals("facebook", data.getString("login_type"));
        assertEquals(find(IUserService.class, "").getUserId(), data.getString("user_id"));
        assertEquals(Arrays.asList("social_login_start/FACEBOOK", "social_login_end/FACEBOOK"), mNotes);

        // getUidAndToken runs its own activity-result round, so the uid comes from the new extra
        // fb-2, not from the earlier login.
        ISocialService.UidAndToken uid = (ISocialService.UidAndToken) finish(find(ISocialService.class, "facebook").getUidAndToken(), Activity.RESULT_OK, new Intent().putExtra("fb_user", "fb-2"));
        assertEquals("fb-2", uid.uid);
    }

    @Test
    public void facebookShareMonitorAndExtraInfo() throws Exception {
        IShareService share = find(IShareService.class, "facebook");
        IShareService.ShareInfo link = shareInfo("LINK", "https://127.0.0.1/game");
        assertFalse(((String) finish(share.share(link), Activity.RESULT_OK, null)).isEmpty());
        // The same link gives three outcomes: RESULT_CANCELED maps to 108003, and RESULT_OK with
        // an error extra maps to 108004. A null ShareInfo fails with 108002 without opening an
        // activity, which is why it uses await instead of finish.
        assertEquals(108003, code(finish(share.share(link), Activity.RESULT_CANCELED, null)));
        assertEquals(108004, code(finish(share.share(link), Activity.RESULT_OK, new Intent().putExtra("error", "no network"))));
        assertEquals(108002, code(await(share.share(null))));

        // The image path is relative, so it resolves against the working directory of the test
        // run.
        assertFalse(((String) finish(share.share(shareInfo("image", "src/main/res/mipmap-mdpi/ic_launcher.png")), Activity.RESULT_OK, null)).isEmpty());

        // Cleared first so that indexes 0 to 2 are exactly the three doMonitor calls below.
        AppEventsLogger.loggedEvents().clear();
        IMonitorService monitor = find(IMonitorService.class, "facebook");
        monitor.doMonitor("pay", "1", JSON.parseObject("{\"revenue\":0.99,\"currency\":\"EUR\"}"));
        monitor.doMonitor("level", "2", JSON.parseObject("{\"level_value\":3}"));
        JSONObject custom = new JSONObject();
        custom.put("step", 2);
        custom.put("hint", null);
        monitor.doMonitor("tutorial", "3", custom);
        List<String> events = AppEventsLogger.loggedEvents();
        // Matched by regex because the revenue 0.99 goes through float precision and prints as
        // 0.9900000095…; the currency is logged as fb_currency.
        assertTrue(events.get(0), events.get(0).matches("fb_mobile_purchase 0\\.9900000095\\d*\\{fb_currency=EUR}"));
        assertEquals("fb_mobile_level_achieved{fb_level=3}", events.get(1));
        // A custom event keeps its own name, and the null hint is logged as an empty value.
        assertEquals("tutorial{hint=, step=2}", events.get(2));

        assertEquals("100000000000001", find(IPluginUniqueService.class, "facebook").getPluginExtraInfo().get("app_id"));
    }

    @Test
    public void googleLoginAndUidAndToken() throws Exception {
        Object login = finish(login("google"), Activity.RESULT_OK, new Intent().putExtra("google_user", "g-1"));
        assertEquals("google", JSON.parseObject((String) login).getString("login_type"));
        assertEquals(Arrays.asList("social_login_start/GOOGLE", "social_login_end/GOOGLE"), mNotes);

        ISocialService.UidAndToken uid = (ISocialService.UidAndToken) finish(find(ISocialService.class, "google").getUidAndToken(), Activity.RESULT_OK, new Intent().putExtra("google_user", "g-2"));
        assertEquals("g-2", uid.uid);
        assertNotNull(uid.token);
    }

    @Test
    public void failuresMapToLoginExAndPublicCodes() throws Exception {
        // Cancel maps to internal code 101002, while DcEx.dump exposes a different code, 210004,
        // in its JSON.
        Object cancel = finish(login("google"), Activity.RESULT_CANCELED, null);
        assertEquals(101002, code(cancel));
        assertEquals(210004, JSON.parseObject(DcEx.dump((Throwable) cancel)).getIntValue("code"));
        assertEquals(101004, code(finish(login("google"), Activity.RESULT_OK, new Intent().putExtra("status", 7))));
        assertEquals(101002, code(finish(login("facebook"), Activity.RESULT_CANCELED, null)));
        assertEquals(101004, code(finish(login("facebook"), Activity.RESULT_OK, new Intent().putExtra("error", "denied"))));
        // Each of the four failed logins emits its start note but no _end note.
        assertEquals(4, mNotes.size());
        assertFalse(mNotes.toString().contains("_end"));

        ILoginHelper helper = ServiceFinderProxy.findService("helper/login", ILoginHelper.class, "");
        // The unknown type wechat is refused with 101003 and no activity is started. The dumped
        // code is 210001, and the message names the type and an inner code beginning with 1003.
        Object refused = await(helper.socialLogin(new ISocialService.UidAndToken("wechat", "w-1", null)));
        assertEquals(101003, code(refused));
        JSONObject dumped = JSON.parseObject(DcEx.dump((Throwable) refused));
        assertEquals(210001, dumped.getIntValue("code"));
        assertTrue(dumped.getString("msg"), dumped.getString("msg").startsWith("unknown login type: wechat (code:1003"));

        // doOnErrorForLogin maps a gateway disconnect to 101005, a gateway token error to 101006
        // and a plain IllegalStateException to 101001. Afterwards no user id is set.
        assertEquals(101005, code(await(helper.doOnErrorForLogin(GatewayExFactory.SG_GATEWAY_DISCONNECT.create()))));
        assertEquals(101006, code(await(helper.doOnErrorForLogin(GatewayExFactory.SG_GATEWAY_TOKEN_ERROR.create()))));
        assertEquals(101001, code(await(helper.doOnErrorForLogin(new IllegalStateException()))));
        assertTrue(find(IUserService.class, "").getUserId().isEmpty());
    }
}
