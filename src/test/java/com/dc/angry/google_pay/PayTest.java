/*
 * Drives the SDK's pay service the way the engine does: calls go in through PlatformBridge.invoke
 * and replies come back as UnityPlayer messages, against a GatewayStubServer and a store object
 * placed in IabHelper.sStore. launch installs the store, counts the first gateway connect, builds
 * the activity, observes notices on ref 800, gets the pay service and can log in. Later calls go
 * through subscribe and result, which await the returned task under a new callback ref and then
 * poll the recorded messages for it. pay answers the purchase screen through the shadow activity,
 * and the assertions read error codes, notices and the bodies the server received. tearDown puts
 * back UNPAID_STORE because sStore is static.
 */
package com.dc.angry.google_pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.interfaces.gateway.IGatewayTcpMonitor;
import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.external.IGatewayService.GatewayExFactory;
import com.dc.angry.api.service.external.IPayService;
import com.dc.angry.api.service.helper.IPayHelper;
import com.dc.angry.api.service.internal.IGatewayInnerService;
import com.dc.angry.api.service.internal.IUserService;
import com.dc.angry.base.ex.DcEx;
import com.dc.angry.base.task.Tasker;
import com.dc.angry.google_pay.mock.Mocker2;
import com.dc.angry.google_pay.util.IabHelper;
import com.dc.angry.google_pay.util.Purchase;
import com.dc.angry.inner.service.helper.PayCenterException;
import com.dc.angry.utils.sp.PreferManager;
import com.dc.stub.gateway.GatewayStubServer;
import com.talvilin.gok.PlatformBridge;
import com.talvilin.gok.SDKInterface;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PayTest {
    /**
     * Role passed as pay's second argument; the same role without roleName fails with 107004.
     */
    private static final String ROLE = "{\"roleId\":\"r1\",\"roleName\":\"Role\",\"serverId\":\"s1\"}";
    /**
     * Store SKU for the product id gem_small; the purchase screen's intent carries it as its "sku"
     * extra.
     */
    private static final String SMALL = "com.talvilin.gok.gem_small";
    private GatewayStubServer mServer;
    private PlatformBridge mBridge;
    private ShadowActivity mShadow;
    /**
     * Ref of the pay service returned by the bridge; every pay call targets it.
     */
    private long mPay;
    /**
     * Callback refs handed out by subscribe start at 900, clear of the notice ref 800 and the push
     * listener refs.
     */
    private int mNextRef = 900;
    /**
     * Every bridge callback in arrival order. It is copy-on-write because the receiver can add
     * entries while the test streams the list.
     */
    private final List<JSONObject> mCalls = new CopyOnWriteArrayList<>();

    /** Test-side store: sells every SKU, keeps a purchase until consumed, prices in EUR micros. */
    static final class PaidStore implements IabHelper.Store {
        /**
         * Keyed by SKU, so at most one unconsumed purchase per SKU; buying again replaces it.
         */
        final Map<String, Purchase> mOwned = new ConcurrentHashMap<>();
        /**
         * Price in micros per SKU; a SKU with no entry is left out of getSkuDetails.
         */
        final Map<String, String> mMicros = new ConcurrentHashMap<>();

        public List<Purchase> getPurchases() {
            return new ArrayList<>(mOwned.values());
        }

        public ArrayList<String> getSkuDetails(ArrayList<String> skus) {
            // The micros string is passed on as it is, so a non-numeric value reaches the SDK
            // unchanged.
            return skus.stream().filter(mMicros::containsKey).map(sku -> "{\"productId\":\"" + sku + "\",\"price_amount_micros\":\""
                    + mMicros.get(sku) + "\",\"price_currency_code\":\"EUR\"}").collect(Collectors.toCollection(ArrayList::new));
        }

        public Purchase buy(String sku, String payload) {
            // toJSONString quotes and escapes the payload, so a JSON payload such as
            // {"orderId":...} stays one string field.
            mOwned.put(sku, new Purchase("inapp", "{\"productId\":\"" + sku + "\",\"developerPayload\":" + JSON.toJSONString(payload) + "}", "sig"));
            return mOwned.get(sku);
        }

        public boolean consume(Purchase purchase) {
            // Returns true only if the SKU was owned.
            return mOwned.remove(purchase.getSku()) != null;
        }
    }

    @Before
    public void setUp() throws Exception {
        mServer = GatewayStubServer.start(18600);
        UnityPlayer.setMessageReceiver((go, method, msg) -> {
            if ("__SDKBridgeCall".equals(method)) {
                mCalls.add(JSON.parseObject(msg));
            }
        });
    }

    @After
    public void tearDown() {
        mServer.stop();
        IabHelper.sStore = IabHelper.UNPAID_STORE;
    }

    private <S extends IabHelper.Store> S launch(S store, boolean login) throws Exception {
        // Set before the activity is built, so the SDK uses this store from its first connect.
        IabHelper.sStore = store;
        AtomicBoolean connected = new AtomicBoolean();
        // Registered before setup so the first connect is seen; the prices and leftover-purchase
        // tests depend on what happens at that connect.
        ServiceFinderProxy.findService(IGatewayInnerService.class).registerGatewayMonitor(new IGatewayTcpMonitor.DefaultGatewayTcpMonitor() {
            @Override
            public void onConnected() {
                connected.set(true);
            }
        });
        SDKInterface activity = Robolectric.buildActivity(SDKInterface.class).setup().get();
        mShadow = Shadows.shadowOf(activity);
        mBridge = activity.getBridge();
        // Notices arrive as callbacks on ref 800, which notices() filters for.
        mBridge.invoke(service("NotifyService", ""), "observe", new String[]{"{\"ref\":800}"});
        mPay = service("PayService", "google");
        // Waiting for the gateway connection before login, since login goes through the gateway.
        waitFor(connected::get);
        if (login) {
            login();
        }
        return store;
    }

    private void login() throws Exception {
        JSONObject login = await(service("LoginService", "device"), "login");
        assertEquals(login.toString(), "onSuccess", login.getString("fn"));
    }

    private long service(String name, String extra) {
        // Arguments are JSON-encoded strings; result[0] is JSON whose ref addresses the service.
        String[] result = mBridge.invoke(-1, "getServiceWithExtra", new String[]{JSON.toJSONString(name), JSON.toJSONString(extra)});
        return JSON.parseObject(result[0]).getLongValue("ref");
    }

    /** Calls method as the engine does and awaits its task: the callback {ref, fn, args}. */
    private JSONObject await(long target, String method, String... args) throws Exception {
        return result(subscribe(target, method, args));
    }

    private int subscribe(long target, String method, String... args) {
        // invoke returns a task ref, and await on it names the callback ref the outcome will come
        // back on. The ref is returned before it is incremented.
        long task = JSON.parseObject(mBridge.invoke(target, method, args)[0]).getLongValue("ref");
        mBridge.invoke(task, "await", new String[]{"{\"ref\":" + mNextRef + "}"});
        return mNextRef++;
    }

    private JSONObject result(int ref) throws Exception {
        JSONObject[] done = new JSONObject[1];
        // onSubscribe is skipped, so the first settled callback is onSuccess or onError. The
        // filter keeps count() from sizing the stream without running peek, so peek records each
        // match, and the last one is kept.
        waitFor(() -> mCalls.stream().filter(c -> c.getLongValue("ref") == ref && !"onSubscribe".equals(c.getString("fn")))
                .peek(c -> done[0] = c).count() > 0);
        return done[0];
    }

    private static String value(JSONObject call) {
        // The first arg is JSON-encoded, so it is parsed and then printed: a string comes out
        // bare, and booleans or null come out as "true", "false" or "null".
        return String.valueOf(JSON.parse(call.getJSONArray("args").getString(0)));
    }

    /** sdkCode/pluginCode of the error JSON the engine gets. */
    private static String error(String ex) {
        JSONObject json = JSON.parseObject(ex);
        // A missing plugin code prints as "null", as in "107002/null".
        return json.getString("sdkCode") + "/" + json.getJSONObject("extra").getString("pluginCode");
    }

    private String error(String method, String... args) throws Exception {
        JSONObject call = await(mPay, method, args);
        // The call must end in onError; the call JSON is the failure message.
        assertEquals(call.toString(), "onError", call.getString("fn"));
        return error(call.getJSONArray("args").getString(0));
    }

    private List<String> notices() {
        // Only notices on ref 800 whose first arg starts with pay_ are kept, in order.
        return mCalls.stream().filter(c -> c.getLongValue("ref") == 800).map(PayTest::value)
                .filter(e -> e.startsWith("pay_")).collect(Collectors.toList());
    }

    /** Pays gem_small and answers the purchase screen with result, after onScreen ran. */
    private JSONObject pay(int result, Runnable onScreen) throws Exception {
        // Pay takes product, role and an extra object; subscribe returns before the purchase
        // screen opens.
        int ref = subscribe(mPay, "pay", "{\"productId\":\"gem_small\"}", ROLE, "{}");
        ShadowActivity.IntentForResult[] screen = new ShadowActivity.IntentForResult[1];
        waitFor(() -> (screen[0] = mShadow.getNextStartedActivityForResult()) != null);
        // The request code and the sku extra are joined, so the expected text is 9999 followed by
        // the full SKU.
        assertEquals(9999 + SMALL, screen[0].requestCode + screen[0].intent.getStringExtra("sku"));
        // onScreen runs while the purchase screen is open and before its result is delivered, so a
        // test can change state in the middle of a purchase.
        onScreen.run();
        mShadow.receiveResult(screen[0].intent, result, null);
        return result(ref);
    }

    private String prices(String ids) {
        // The prices call answers at once in result[0]. Each entry prints as id=amount+currency,
        // for example gem_small=0.89EUR.
        return JSON.parseArray(mBridge.invoke(mPay, "getProductLocalizePrice", new String[]{ids})[0], JSONObject.class).stream()
                .map(p -> p.getString("productId") + "=" + p.getString("amount") + p.getString("currency")).collect(Collectors.joining(","));
    }

    /** Values of keys in the latest body sent to thirdpartcenter at path. */
    private String sent(String path, String... keys) {
        List<JSONObject> all = mServer.received("thirdpartcenter");
        // Only bodies sent to the given path count; the last one is read, and an empty list fails
        // with an index error.
        all.removeIf(e -> !path.equals(e.getString("path")));
        return fields(JSON.parseObject(all.get(all.size() - 1).getString("body")), keys);
    }

    private static String fields(JSONObject json, String... keys) {
        // A missing key prints as "null", an empty one as nothing between the slashes.
        return Arrays.stream(keys).map(json::getString).collect(Collectors.joining("/"));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void payUnpaidEndsInCancelOrBillingUnavailable() throws Exception {
        launch(IabHelper.UNPAID_STORE, true);
        // With the unpaid store, a cancelled screen gives 107017/-1005 and an OK screen gives
        // 107017/3.
        assertEquals("107017/-1005", error(value(pay(Activity.RESULT_CANCELED, () -> { }))));
        assertEquals("107017/3", error(value(pay(Activity.RESULT_OK, () -> { }))));
        assertEquals(Arrays.asList("pay_purchase_start", "pay_purchase_cancel", "pay_purchase_start", "pay_purchase_failed"), notices());
        // Without store prices the sp_ fields are sent as empty strings, reliable_price is 1, and
        // the 0.99 USD amount and pay id 110 come from the SDK's own data.
        assertEquals("gem_small/110/0.99/USD/r1/s1///1/", sent("order/CreateOrder", "product_id", "pay_id", "amount", "currency",
                "role_id", "server_id", "sp_amount", "sp_currency", "reliable_price", "sp_amount_currency"));
    }

    @Test
    public void payPaidCreatesBuysChecksAndConsumes() throws Exception {
        PaidStore store = new PaidStore();
        // 890000 micros is 0.89 EUR.
        store.mMicros.put(SMALL, "890000");
        store.mMicros.put("com.talvilin.gok.gem_large", "4490000");
        launch(store, true);
        // Prices are refreshed after the connect, so this waits until the store price shows.
        waitFor(() -> prices("[\"gem_small\"]").equals("gem_small=0.89EUR"));
        JSONObject done = pay(Activity.RESULT_OK, () -> { });
        // Success returns an order id starting with "DC", and the purchase has been consumed.
        assertTrue(done.toString(), value(done).startsWith("DC") && store.mOwned.isEmpty());
        assertEquals(Arrays.asList("pay_purchase_start", "pay_purchase_success", "pay_checkorder_success"), notices());
        assertEquals("0.89/EUR/1/null", sent("order/CreateOrder", "sp_amount", "sp_currency", "reliable_price", "sp_amount_currency"));
        // The receipt sent to SyncGoogle carries the returned order id as its developerPayload,
        // next to the 0.89 store amount.
        assertEquals("0.89/" + value(done), sent("sync/SyncGoogle", "sp_amount") + "/" + JSON.parseObject(sent("sync/SyncGoogle", "receipt"))
                .getString("developerPayload"));
    }

    @Test
    public void firstConnectRefreshesPricesAndConsumesLeftovers() throws Exception {
        PaidStore store = new PaidStore();
        store.mMicros.put(SMALL, "1290000");
        // A non-numeric price for gem_large makes the SDK keep its own 4.99 USD, and the unknown
        // "none" is left out of the list.
        store.mMicros.put("com.talvilin.gok.gem_large", "not-a-number");
        // A purchase left over from before launch; since there is no login, only the first connect
        // can handle it.
        store.buy(SMALL, "{\"orderId\":\"OLD-1\"}");
        launch(store, false);
        waitFor(() -> store.mOwned.isEmpty() && prices("[\"gem_small\",\"gem_large\",\"none\"]").equals("gem_small=1.29EUR,gem_large=4.99USD"));
        // The leftover purchase goes to transcenter with its order id OLD-1 before it is consumed.
        assertTrue(mServer.received("transcenter").get(0).getString("body").contains("OLD-1"));
    }

    @Test
    public void checkAndConsumeUnconsumedOrder() throws Exception {
        // The purchase is placed straight in the store, so no pay flow knows about it.
        launch(new PaidStore(), true).buy("com.talvilin.gok.gem_large", "DC-left-behind");
        assertEquals("true", value(await(mPay, "checkUnconsumedOrder", "\"gem_large\"")));
        assertEquals("false", value(await(mPay, "checkUnconsumedOrder", "\"gem_small\"")));
        assertEquals("DC-left-behind", value(await(mPay, "consumeOrder", "\"gem_large\"")));
        assertEquals("false", value(await(mPay, "checkUnconsumedOrder", "\"gem_large\"")));
        // consumeOrder returns the payload of the consumed purchase, and "-1" once nothing is left
        // to consume.
        assertEquals("-1", value(await(mPay, "consumeOrder", "\"gem_large\"")));
    }

    @Test
    public void notLoggedInAndBadInput() throws Exception {
        launch(IabHelper.UNPAID_STORE, false);
        // All three calls fail with 107002 before login.
        assertEquals("107002/null", error("pay", "{\"productId\":\"gem_small\"}", ROLE, "{}"));
        assertEquals("107002/null", error("consumeOrder", "\"gem_small\""));
        assertEquals("107002/null", error("checkUnconsumedOrder", "\"gem_small\""));
        login();
        // A role without roleName, an empty product id and an unknown product fail with 107004,
        // the unknown product with plugin code 931.
        assertEquals("107004/null", error("pay", "{\"productId\":\"gem_small\"}", "{\"roleId\":\"r1\",\"serverId\":\"s1\"}", "{}"));
        assertEquals("107004/null", error("checkUnconsumedOrder", "\"\""));
        assertEquals("107004/931", error("checkUnconsumedOrder", "\"none\""));
        assertEquals("107004/931", error("consumeOrder", "\"none\""));
        // A direct invoke of pay for an unknown product reports the error at once in result[1].
        assertEquals("107004/931", error(mBridge.invoke(mPay, "pay", new String[]{"{\"productId\":\"none\"}", ROLE, "{}"})[1]));
    }

    @Test
    public void noticeStagesOnCheckUnconsumedAndCreate() throws Exception {
        PaidStore store = launch(new PaidStore(), true);
        IUserService user = ServiceFinderProxy.findService(IUserService.class);
        // The session token is replaced while the purchase screen is open, so the order check
        // fails with 107016/231 and the purchase stays unconsumed.
        assertEquals("107016/231", error(value(pay(Activity.RESULT_OK, () -> user.updateSessionToken("1.expired")))));
        assertEquals(Arrays.asList("pay_purchase_start", "pay_purchase_success", "pay_checkorder_failed"), notices());
        mCalls.clear();
        // The next pay for the same product finds that purchase and fails with 107005. The
        // notice's third arg carries the purchase payload.
        assertEquals("107005/null", error("pay", "{\"productId\":\"gem_small\"}", ROLE, "{}"));
        assertEquals(Arrays.asList("pay_purchase_start", "pay_order_unconsumeorder"), notices());
        assertTrue(mCalls.stream().anyMatch(c -> value(c).equals("pay_order_unconsumeorder")
                && c.getJSONArray("args").getString(2).contains(store.mOwned.get(SMALL).getDeveloperPayload())));
        mCalls.clear();
        // Another product gets past the unconsumed check, but order creation fails with 107010/231
        // because of the expired token.
        assertEquals("107010/231", error("pay", "{\"productId\":\"gem_large\"}", ROLE, "{}"));
        assertEquals(Arrays.asList("pay_purchase_start", "pay_createorder_failed"), notices());
    }

    @Test
    public void pricesUnknownToTheStoreAreSentEmptyKeptAndResent() throws Exception {
        launch(new PaidStore(), true);
        String orderId = value(pay(Activity.RESULT_OK, () -> { }));
        // The store knows no price, so the sync sends empty sp fields and the order id to SKU
        // mapping is kept for the "google" channel.
        assertEquals("//1/", sent("sync/SyncGoogle", "sp_amount", "sp_currency", "reliable_price", "sp_amount_currency"));
        assertEquals(JSON.parse("{\"google\":{\"" + orderId + "\":\"" + SMALL + "\"}}"), JSON.parse(PreferManager.get("price_dirty_datum", "")));
        IPayHelper helper = ServiceFinderProxy.findService("helper/pay", IPayHelper.class);
        IPayService.NativeProductInfo info = new IPayService.NativeProductInfo();
        info.remoteAmount = "0.89";
        info.remoteCurrency = "EUR";
        // Sending a known price removes that order from the kept data and sends it to UpdateSp.
        helper.sendLocalizationPriceDirtyDatum("google", Collections.singletonMap(SMALL, info));
        waitFor(() -> PreferManager.get("price_dirty_datum", "").equals("{\"google\":{}}"));
        assertEquals(orderId + "/0.89/EUR", sent("sync/UpdateSp", "order_id", "sp_amount", "sp_currency"));
        helper.createOrder("huawei", info, new IPayService.Role(), null, "110", new GoogleProductManager(ServiceFinderProxy.findService("google", IGoogle.class)))
                .await(new Tasker.StubAwait<>());
        // The fourth thirdpartcenter request follows CreateOrder, SyncGoogle and UpdateSp; this
        // createOrder call for another channel sends no sp fields and no reliable_price.
        waitFor(() -> mServer.received("thirdpartcenter").size() == 4);
        assertEquals("null/null/null", sent("order/CreateOrder", "sp_amount", "reliable_price", "sp_amount_currency"));
    }

    @Test
    public void payHelperConvertsErrors() throws Exception {
        launch(IabHelper.UNPAID_STORE, false);
        IPayHelper helper = ServiceFinderProxy.findService("helper/pay", IPayHelper.class);
        Throwable[] errors = {new PayCenterException(1004, "order not found"), GatewayExFactory.SG_GATEWAY_DISCONNECT.create(),
                GatewayExFactory.SG_GATEWAY_TOKEN_ERROR.create(), GatewayExFactory.SG_GATEWAY_IP_BANNED.create(), GatewayExFactory.GATEWAY_DISCONNECT.create()};
        // Each entry is "create/plugin check/plugin" for the matching error. The 1004 code of the
        // PayCenterException is kept as plugin code, and the gateway errors have none.
        String[] expected = {"107007/1004 107012/1004", "107008/null 107013/null", "107010/null 107016/null", "107009/null 107014/null", "107011/null 107015/null"};
        for (int i = 0; i < errors.length; i++) {
            DcEx create = (DcEx) helper.convertErrorForCreateOrder(errors[i]);
            DcEx check = (DcEx) helper.convertErrorForCheckOrder(errors[i]);
            // The check conversion keeps the original error as its cause.
            assertSame(errors[i], check.getCause());
            assertEquals(expected[i], create.getCode() + "/" + create.getPluginCode() + " " + check.getCode() + "/" + check.getPluginCode());
        }
        IllegalStateException other = new IllegalStateException();
        // Errors of other types come back as the same object from both conversions.
        assertSame(other, helper.convertErrorForCreateOrder(other));
        assertSame(other, helper.convertErrorForCheckOrder(other));
    }

    @Test
    public void mocker2WalksEveryCombinationFromTheFirst() {
        // Two keys with two values each: getNextSource gives every combination, the first key
        // changing slowest, then null.
        Mocker2 two = new Mocker2(JSON.parseArray("[{\"key\":\"a\",\"value\":[1,2]},{\"key\":\"b\",\"value\":[\"x\",\"y\"]}]"));
        List<String> seen = new ArrayList<>();
        for (JSONObject next; (next = two.getNextSource()) != null; ) {
            seen.add(next.getString("a") + next.getString("b"));
        }
        assertEquals(Arrays.asList("1x", "1y", "2x", "2y"), seen);
        // One key with one value gives a single object holding that value.
        assertEquals("{\"c\":0}", new Mocker2(JSON.parseArray("[{\"key\":\"c\",\"value\":[0]}]")).getNextSource().toJSONString());
    }
}
