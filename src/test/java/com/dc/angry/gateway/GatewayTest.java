/*
 * Runs the SDK's gateway client inside Robolectric against a GatewayStubServer on local port
 * 18600. setUp starts the server, looks up the public and inner gateway services and registers a
 * monitor that counts connects and disconnects. Each test then calls launch, which builds the
 * SDKInterface activity and waits for the first connection. Robolectric runs main-looper work only
 * when the looper is idled, so every wait (waitFor, await, Pending.get) idles the main looper in a
 * 10 ms polling loop with a 10-second limit instead of blocking. The tests cover requests and log
 * upload, regions, gateway switching, network loss, background timeout, tokens and error codes,
 * signing, compression and encryption, and push.
 */
package com.dc.angry.gateway;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.interfaces.ICompressHandler;
import com.dc.angry.api.interfaces.gateway.IDataProcessor;
import com.dc.angry.api.interfaces.gateway.IGatewayTcpMonitor;
import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.external.IGatewayService;
import com.dc.angry.api.service.external.IGatewayService.GatewayEx;
import com.dc.angry.api.service.external.IGatewayService.GatewayRequestInfo;
import com.dc.angry.api.service.internal.IGatewayInnerService;
import com.dc.angry.api.service.internal.IUserService;
import com.dc.angry.base.task.IAwait;
import com.dc.angry.base.task.ITask;
import com.dc.angry.base.task.api.IDisposable;
import com.dc.angry.utils.common.CachePathUtils;
import com.dc.angry.utils.common.DateUtil;
import com.dc.stub.gateway.GatewayStubServer;
import com.dianchu.chaosgateway.MessageProtos.CompressType;
import com.dianchu.chaosgateway.MessageProtos.DataHandleType;
import com.talvilin.gok.SDKInterface;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPInputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GatewayTest {
    private GatewayStubServer mServer;
    private IGatewayService mGateway;
    private IGatewayInnerService mInner;
    /**
     * Atomic, so counts written by the monitor callbacks are seen by the test thread polling them
     * in waitFor.
     */
    private final AtomicInteger mConnects = new AtomicInteger();
    private final AtomicInteger mDisconnects = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        // Fixed port: launch waits for the SDK to connect here, and the network-loss test starts a
        // new server on this same port after stopping this one.
        mServer = GatewayStubServer.start(18600);
        mGateway = ServiceFinderProxy.findService(IGatewayService.class);
        mInner = ServiceFinderProxy.findService(IGatewayInnerService.class);
        // The monitor is registered before launch so the first onConnected is counted; launch
        // requires that count to be exactly 1.
        mInner.registerGatewayMonitor(new IGatewayTcpMonitor() {
            @Override
            public void onConnected() {
                mConnects.incrementAndGet();
            }

            @Override
            public void onDisconnected() {
                mDisconnects.incrementAndGet();
            }
        });
    }

    @After
    public void tearDown() {
        // Only the server is stopped here; the application's afterTest drops the monitors and
        // points the SDK away from this port.
        mServer.stop();
    }

    @Test
    public void requestGoesThroughTheStandInAndItsLogEntryIsClosed() throws Throwable {
        launch();
        // await idles the looper until the task settles and rethrows its error, so a failed
        // request fails the test here.
        IGatewayService.GatewayRespondInfo respond = await(mGateway.distribute(translate()));
        assertTrue(respond.body, respond.isSuccess());
        assertEquals("hello", respond.getData().getString("text"));
        // the closed entry is sent on as a network-context log
        waitFor(() -> mServer.received("sdkerr").stream().anyMatch(e -> unpackLog(e).contains("\"req_path\":\"translation\"")));
    }

    @Test
    public void regionsAreListedChosenAndReachedByDistributeTo() throws Throwable {
        launch();
        // The stub reports two regions in this order.
        assertEquals(Arrays.asList("local", "local2"), await(mGateway.getRegionList()));
        await(mGateway.chooseRegion("local"));
        assertEquals("local", mGateway.getCurrentRegion().regionName);
        assertEquals(1, mGateway.getCurrentRegion().regionId);
        // distributeTo sends to the named region without changing the current one, so the next
        // distribute still uses region 1's key.
        await(mGateway.distributeTo(translate(), "local2"));
        assertEquals("gok_local_app2", mServer.lastMetadata("translation").get("Gw-Key"));
        await(mGateway.distribute(translate()));
        assertEquals("gok_local_app1", mServer.lastMetadata("translation").get("Gw-Key"));
        await(mGateway.chooseRegion("local2"));
        // Choosing local2 stores its id, the string "2", as the default region id.
        assertEquals("2", mInner.getDefaultRegionId());
        // Trace of the three failures: an empty name gives 104003 with no plugin code, an unknown
        // name gives 104004 with plugin code 910, and distributeTo with an empty region gives
        // 204105.
        assertCode(104003, null, mGateway.chooseRegion(""));
        assertCode(104004, 910, mGateway.chooseRegion("nowhere"));
        assertCode(204105, null, mGateway.distributeTo(translate(), ""));
    }

    @Test
    public void manualUpdateReconnectsALiveConnectionToTheNewGateway() throws Throwable {
        launch();
        // Port 0 lets the system pick a free port, which getPort reads back for
        // manualUpdateGateway.
        GatewayStubServer other = GatewayStubServer.start(0);
        try {
            // The count is read before the switch, so the wait below sees only a connect to the
            // new server.
            int connects = mConnects.get();
            mInner.manualUpdateGateway("127.0.0.1", String.valueOf(other.getPort()), "other");
            waitFor(() -> mConnects.get() > connects);
            await(mGateway.distribute(translate()));
            // Without a chosen region the request carries the plain app key rather than a region
            // key.
            assertEquals("gok_local_app", other.lastMetadata("translation").get("Gw-Key"));
        } finally {
            other.stop();
        }
    }

    @Test
    public void networkLossFailsPendingRequestsAndNetworkReturnReconnects() throws Throwable {
        launch();
        // With holding on, the server keeps the request unanswered, so it is still pending when
        // the network drops.
        mServer.setHolding(true);
        Pending<IGatewayService.GatewayRespondInfo> pending = new Pending<>(mGateway.distribute(translate()));
        // Waiting until the request reached the server makes sure the drop hits a request that is
        // in flight.
        waitFor(() -> mServer.lastMetadata("translation") != null);
        // setNetwork idles the main looper, so the disconnect has been handled before the
        // assertions below run.
        setNetwork(false);
        assertFalse(mInner.isGatewayConnected());
        assertEquals(1, mDisconnects.get());
        // The pending request fails with 204001 and plugin code 911 instead of hanging.
        assertCode(204001, 911, pending::get);
        mServer.stop();
        String date = DateUtil.date(System.currentTimeMillis(), "yyyy_MM_dd");
        // The request cut off by the drop is written to a file in the log directory named after
        // today's date in yyyy_MM_dd form.
        String broken = new String(Files.readAllBytes(new File(CachePathUtils.getLogDirPath(), "type_network_broken-" + date).toPath()));
        assertTrue(broken, broken.contains("\"req_path\":\"translation\""));

        // A new server on the old port is up before the network returns, so the reconnect has
        // somewhere to land.
        mServer = GatewayStubServer.start(18600);
        setNetwork(true);
        waitFor(mInner::isGatewayConnected);
        assertTrue(await(mGateway.distribute(translate())).isSuccess());
    }

    @Test
    public void wakeAfterFiveMinutesInBackgroundReconnects() throws Throwable {
        ActivityController<SDKInterface> controller = launch();
        // pause then stop puts the activity into the background.
        controller.pause().stop();
        // After 299 seconds in the background the connection is still up; 3 more seconds (302 in
        // total) pass the five-minute mark and it is dropped.
        ShadowLooper.idleMainLooper(299, TimeUnit.SECONDS);
        assertTrue(mInner.isGatewayConnected());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertFalse(mInner.isGatewayConnected());
        assertTrue(mDisconnects.get() > 0);
        // Bringing the activity back to the foreground must reconnect without a new launch.
        controller.restart();
        waitFor(mInner::isGatewayConnected);
    }

    @Test
    public void sessionTokenIsKeptAndGatewayCodesAreMapped() throws Throwable {
        launch();
        // A null request is refused locally with 204105 and no plugin code.
        assertCode(204105, null, mGateway.distribute(null));
        GatewayRequestInfo order = request("thirdpartcenter", "order/CreateOrder", "{\"pay_id\":\"p1\"}");
        // Before login the stub refuses the order with 204104 and plugin code 230; after login the
        // same request succeeds.
        assertCode(204104, 230, mGateway.distribute(order));
        GatewayRequestInfo login = request("ucenter", "", "{\"ActionId\":10002,\"DcDeviceId\":\"dev-1\"}");
        // The token in the login reply is stored by the user service and sent on later requests as
        // Gw-Token.
        String token = await(mGateway.distribute(login)).getData().getString("token");
        assertEquals(token, ServiceFinderProxy.findService(IUserService.class).getSessionToken());
        assertTrue(await(mGateway.distribute(order)).isSuccess());
        assertEquals(token, mServer.lastMetadata("thirdpartcenter").get("Gw-Token"));
        mServer.setBanned(true);
        // Once the server bans the client, any request fails with 204102 and plugin code 102.
        assertCode(204102, 102, mGateway.distribute(translate()));
    }

    @Test
    public void routeWithoutRegionsFailsTheConnectWith909() throws Throwable {
        // launch cannot be used here: it waits for a connect that never comes when the route
        // fails.
        mServer.setFailing("approute", true);
        Robolectric.buildActivity(SDKInterface.class).setup();
        waitFor(() -> mDisconnects.get() > 0);
        assertFalse(mInner.isGatewayConnected());
        try {
            await(mGateway.getRegionList());
            fail();
        } catch (GatewayEx e) {
            assertEquals(104004, e.getCode());
            // getRegionList fails with 104004, and its cause carries plugin code 909 from the
            // failed route.
            assertEquals(909, (int) ((GatewayEx) e.getCause()).getPluginCode());
        }
    }

    @Test
    public void signIsTheHmacOfBodyGwHeadersAndPath() throws Throwable {
        launch();
        GatewayRequestInfo request = translate();
        request.isSign = true;
        // Mixed-case names show that gw- headers are lowercased and sorted by name. "X" is sent
        // but not signed. The empty Gw-C is signed as "gw-c:" but not sent.
        request.header.put("Gw-B", "2");
        request.header.put("gw-a", "1");
        request.header.put("Gw-C", "");
        request.header.put("X", "3");
        await(mGateway.distribute(request));
        Map<String, String> sent = mServer.lastMetadata("translation");
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(request.getBodyByte())) {
            md5.append(String.format("%02x", b));
        }
        // The signed text is the method, the lowercase hex MD5 of the body, the content type, each
        // gw- header as name:value and the service path, joined by newlines.
        String text = "POST\n" + md5 + "\napplication/json\ngw-a:1\ngw-b:2\ngw-c:\ntranslation";
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec("YOUR_HMAC_KEY".getBytes(), "HmacSHA1"));
        // Base64.DEFAULT ends the 28-character encoding of the 20-byte HMAC-SHA1 with a newline,
        // so the header is compared in exactly that form.
        assertEquals(Base64.encodeToString(mac.doFinal(text.getBytes()), Base64.DEFAULT), sent.get("Gw-Sign"));
        assertEquals("3", sent.get("X"));
        assertFalse(sent.containsKey("Gw-C"));
    }

    @Test
    public void registeredHandlersRoundTripAndRejectBadInput() throws Throwable {
        launch();
        IDataProcessor processor = mInner.getDefaultDataProcessor();
        // 550 bytes of repeated text, so GZIP and ZSTD both produce a shorter output and
        // NONE_COMPRESS does not.
        byte[] plain = "round trip ".repeat(50).getBytes(StandardCharsets.UTF_8);
        for (CompressType type : new CompressType[]{CompressType.NONE_COMPRESS, CompressType.GZIP, CompressType.ZSTD}) {
            byte[] packed = processor.compress(type, plain);
            assertEquals(type != CompressType.NONE_COMPRESS, packed.length < plain.length);
            assertArrayEquals(plain, processor.decompress(type, packed));
        }
        // Bytes that are not ZSTD fail through the processor as GatewayEx 204101 with plugin code
        // 902, while the raw GZIP handler throws its own CompressException.
        assertCode(204101, 902, () -> processor.decompress(CompressType.ZSTD, plain));
        assertThrows(ICompressHandler.CompressException.class, () -> processor.getCompressHandler(CompressType.GZIP).decompress(plain));
        assertArrayEquals(plain, processor.encrypt(DataHandleType.NONE_HANDLE, plain));
        byte[] sealed = processor.encrypt(DataHandleType.ENCRYPTION, plain);
        // ISO_8859_1 maps each byte to one char, so any run of plain text left in the sealed bytes
        // would be found.
        assertFalse(new String(sealed, StandardCharsets.ISO_8859_1).contains("round trip"));
        assertArrayEquals(plain, processor.decrypt(DataHandleType.ENCRYPTION, sealed));
        // Flipping one bit of the last byte makes decrypt fail with 204101 and plugin code 904
        // rather than return changed data.
        sealed[sealed.length - 1] ^= 1;
        assertCode(204101, 904, () -> processor.decrypt(DataHandleType.ENCRYPTION, sealed));
    }

    @Test
    public void pushReachesTheEngineListener() throws Throwable {
        List<JSONObject> calls = new CopyOnWriteArrayList<>();
        // Only __SDKBridgeCall messages are kept; they are the SDK's callbacks into the engine, as
        // JSON.
        UnityPlayer.setMessageReceiver((target, method, message) -> {
            if (method.equals("__SDKBridgeCall")) {
                calls.add(JSON.parseObject(message));
            }
        });
        SDKInterface activity = launch().get();
        // Target -1 calls the bridge itself; the result's first element is JSON whose ref
        // addresses the service in later calls.
        String service = activity.getBridge().invoke(-1, "getService", new String[]{"\"PushService\""})[0];
        long ref = JSON.parseObject(service).getLongValue("ref");
        // The second result element holds the call's error, which is empty here. Pushes come back
        // as calls carrying the listener ref 77 chosen here.
        assertEquals("", activity.getBridge().invoke(ref, "registerPushListener", new String[]{"{\"ref\":77}"})[1]);
        assertTrue(mServer.pushToAll("mail", "{\"unread\":3}") > 0);
        waitFor(() -> calls.stream().anyMatch(c -> c.getLongValue("ref") == 77));
        JSONObject call = calls.stream().filter(c -> c.getLongValue("ref") == 77).findFirst().get();
        assertEquals("onPush", call.getString("fn"));
        // Callback args are JSON-encoded strings, hence the second parse.
        assertEquals("mail", JSON.parse(call.getJSONArray("args").getString(0)));
        assertEquals("{\"unread\":3}", JSON.parse(call.getJSONArray("args").getString(1)));
    }

    private ActivityController<SDKInterface> launch() throws InterruptedException {
        ActivityController<SDKInterface> controller = Robolectric.buildActivity(SDKInterface.class).setup();
        // Requiring exactly one connect makes sure the connection was made by this launch.
        waitFor(() -> mInner.isGatewayConnected() && mConnects.get() == 1);
        return controller;
    }

    private static void setNetwork(boolean connected) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // ShadowNetworkInfo arguments: detailed state, network type, subtype 0, available, state.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        // The broadcast lets the SDK's connectivity receiver see the change, and idling delivers
        // it at once.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A log entry's body holds stack_info, Base64 of gzip-compressed text. Any parse failure gives
     * "", so waitFor just keeps polling.
     */
    private static String unpackLog(JSONObject received) {
        try {
            String packed = JSON.parseObject(received.getString("body")).getString("stack_info");
            GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.decode(packed, Base64.DEFAULT)));
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    private static GatewayRequestInfo translate() {
        return request("translation", "Translate", "{\"srclang\":\"en\",\"language\":\"de\",\"content\":\"hello\"}");
    }

    private static GatewayRequestInfo request(String servicePath, String httpPath, String body) {
        GatewayRequestInfo request = new GatewayRequestInfo();
        request.servicePath = servicePath;
        request.httpPath = httpPath;
        // setBody keeps the body that getBodyByte later returns, which the sign test hashes.
        request.setBody(body);
        return request;
    }

    /**
     * Lets assertCode take lambdas and method references that throw checked Throwables.
     */
    interface Call {
        void run() throws Throwable;
    }

    private static void assertCode(int code, Integer pluginCode, ITask<?> task) throws Throwable {
        assertCode(code, pluginCode, new Pending<>(task)::get);
    }

    /**
     * A null pluginCode expects no plugin code at all. Errors other than GatewayEx are not caught
     * and fail the test.
     */
    private static void assertCode(int code, Integer pluginCode, Call call) throws Throwable {
        try {
            call.run();
            fail("no error");
        } catch (GatewayEx e) {
            assertEquals(code, e.getCode());
            assertEquals(pluginCode, e.getPluginCode());
        }
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // The test fails once 10 seconds have passed without the condition coming true.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    static <T> T await(ITask<T> task) throws Throwable {
        return new Pending<>(task).get();
    }

    /**
     * Subscribes in its constructor and records whichever callback comes first. The fields are
     * volatile because callbacks may arrive on another thread. get polls the latch through waitFor
     * instead of blocking on it, so main-looper work that the task needs can still run.
     */
    static class Pending<T> implements IAwait<T> {
        private final CountDownLatch mDone = new CountDownLatch(1);
        private volatile T mValue;
        private volatile Throwable mError;

        Pending(ITask<T> task) {
            task.await(this);
        }

        @Override
        public void onSuccess(T value) {
            mValue = value;
            mDone.countDown();
        }

        @Override
        public void onError(Throwable e) {
            mError = e;
            mDone.countDown();
        }

        @Override
        public void onSubscribe(IDisposable disposable) {
        }

        T get() throws Throwable {
            waitFor(() -> mDone.getCount() == 0);
            // The error is checked first; on success a null value is returned as it is.
            if (mError != null) {
                throw mError;
            }
            return mValue;
        }
    }
}
