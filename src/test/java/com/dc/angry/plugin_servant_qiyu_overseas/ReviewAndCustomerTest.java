/*
 * Tests IReviewService and the qiyu overseas customer, FAQ and staff services, each test launching
 * SDKInterface first so the services are set up. Unicorn and ELvaChatServiceSdk expose what they
 * were asked to do through getters such as getOpenedSource, getUserInfo, getLocale and getCalls,
 * and the tests read these back. Tasks are awaited through the local await, which fills a two-slot
 * array with the value or the error.
 */
package com.dc.angry.plugin_servant_qiyu_overseas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.external.ICustomerService;
import com.dc.angry.api.service.external.ICustomerService.CustomerInfo;
import com.dc.angry.api.service.external.IFAQService;
import com.dc.angry.api.service.external.IPluginUniqueService;
import com.dc.angry.api.service.external.IStaffService;
import com.dc.angry.base.task.IAwait;
import com.dc.angry.base.task.ITask;
import com.dc.angry.base.task.api.IDisposable;
import com.dc.angry.inner.service.internal.UserService;
import com.dc.angry.plugin_review_google.IReviewService;
import com.dc.angry.utils.sp.PreferManager;
import com.google.android.play.core.review.ReviewErrorCode;
import com.google.android.play.core.review.ReviewException;
import com.ljoy.chatbot.sdk.ELvaChatServiceSdk;
import com.qiyukf.unicorn.api.ConsultSource;
import com.qiyukf.unicorn.api.Unicorn;
import com.talvilin.gok.SDKInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ReviewAndCustomerTest {
    private SDKInterface activity;
    private ICustomerService customer;

    private void launch() {
        activity = Robolectric.buildActivity(SDKInterface.class).setup().get();
        customer = ServiceFinderProxy.findService(ICustomerService.class);
    }

    /**
     * Slot 0 holds the success value and slot 1 the error. A timeout after 10 s returns both slots
     * null instead of failing, so callers must assert on the slots.
     */
    private static <T> Object[] await(ITask<T> task) throws InterruptedException {
        Object[] out = new Object[2];
        task.await(new IAwait<T>() {
            public void onSuccess(T value) { out[0] = value; }
            public void onError(Throwable e) { out[1] = e; }
            public void onSubscribe(IDisposable disposable) { }
        });
        for (long end = System.currentTimeMillis() + 10_000; out[0] == null && out[1] == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return out;
    }

    private static CustomerInfo info(String uid, String language) {
        CustomerInfo info = new CustomerInfo();
        info.uid = uid;
        info.language = language;
        info.roleName = "Ro\"le";
        info.vip = "3";
        info.title = "Help " + language;
        return info;
    }

    @Test
    public void reviewResolvesWithTheFlowOutcomeAndPassesARequestErrorOn() throws Exception {
        launch();
        IReviewService review = ServiceFinderProxy.findService(IReviewService.class);
        // Without a Play Store package the request fails with PLAY_STORE_NOT_FOUND, and that
        // ReviewException becomes the task error as it is.
        Object[] failed = await(review.review());
        assertNull(failed[0]);
        assertEquals(ReviewErrorCode.PLAY_STORE_NOT_FOUND, ((ReviewException) failed[1]).getErrorCode());

        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        // Once com.android.vending is installed, the flow completes and the task resolves to TRUE.
        shadowOf(activity.getPackageManager()).installPackage(store);
        assertEquals(Boolean.TRUE, await(review.review())[0]);
    }

    @Test
    public void showCustomerSetsTheUserThenOpensTheWindowWithConfigChoices() {
        launch();
        // templateId is already set by launch, before any window opens.
        assertEquals(1002, Unicorn.getOptions().templateId);
        customer.showCustomer(info("u1", null), Map.of("k", "v"));
        ConsultSource source = Unicorn.getOpenedSource();
        // With no language set, robot-first is on with robotId 2001, the group is 3001 and vip "3"
        // becomes level 3, with locale en_US.
        assertTrue(source.robotFirst);
        assertEquals(2001, source.robotId);
        assertEquals(3001, source.groupId);
        assertEquals(3, source.vipLevel);
        assertEquals("en_US", Unicorn.getLocale().toString());
        assertEquals("u1", Unicorn.getUserInfo().userId);
        // User data is a JSON array of fields: index 3 holds roleName with its quote kept intact,
        // and index 20 holds the extra map's toString.
        List<JSONObject> fields = JSON.parseArray(Unicorn.getUserInfo().data, JSONObject.class);
        assertEquals("Ro\"le", fields.get(3).getString("value"));
        assertEquals("{k=v}", fields.get(20).getString("value"));
        assertEquals("qiYuOverseas", customer.getCustomerExtra());

        CustomerInfo ja = info("u1", "ja");
        // A non-numeric vip becomes level 0, and ja selects group 3002 without robot-first and
        // locale ja_US.
        ja.vip = "high";
        customer.showCustomer(ja, null);
        source = Unicorn.getOpenedSource();
        assertFalse(source.robotFirst);
        assertEquals(3002, source.groupId);
        assertEquals(0, source.vipLevel);
        assertEquals("ja_US", Unicorn.getLocale().toString());
        // zh-hk shares zh_TW with zh-tw, unknown fr falls back to en_US, and all four languages
        // get group 0.
        String[][] locales = {{"zh-cn", "zh_CN"}, {"zh-tw", "zh_TW"}, {"zh-hk", "zh_TW"}, {"fr", "en_US"}};
        for (String[] l : locales) {
            customer.showCustomer(info("u1", l[0]), null);
            assertEquals(l[1], Unicorn.getLocale().toString());
            assertEquals(0, Unicorn.getOpenedSource().groupId);
        }
    }

    @Test
    public void anotherUserGets702ThenLogsOutAndRetriesBeforeTheWindowOpens() {
        launch();
        customer.showCustomer(info("u1", "en"), null);
        ConsultSource first = Unicorn.getOpenedSource();
        // Switching to u2 clears the user at once and opens later. At 1400 ms the first source is
        // still the open one; by 1600 ms the u2 window with title "Help ja" is open.
        customer.showCustomer(info("u2", "ja"), null);
        assertNull(Unicorn.getUserInfo());
        ShadowLooper.idleMainLooper(1400, TimeUnit.MILLISECONDS);
        assertSame(first, Unicorn.getOpenedSource());
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals("Help ja", Unicorn.getOpenedSource().title);
        assertEquals("u2", Unicorn.getUserInfo().userId);
    }

    @Test
    public void unreadCountReachesTheListenerAndTheTask() throws Exception {
        launch();
        List<Integer> counts = new ArrayList<>();
        customer.registerUnreadCountListener(counts::add);
        // The two received messages reach both the listener and the getUnreadMsgCount task.
        // Opening the window then sends 0 to the listener.
        Unicorn.receiveMessages(2);
        assertEquals(2, await(customer.getUnreadMsgCount(info("u1", "en")))[0]);
        customer.showCustomer(info("u1", "en"), null);
        assertEquals(List.of(2, 0), counts);
    }

    @Test
    public void aiHelperShowsFaqAndStaffForTheStoredUser() throws Exception {
        launch();
        // The FAQ window takes the user id from PreferManager under UserService.KEY_USER_ID, since
        // FAQInfo has none.
        PreferManager.set(UserService.KEY_USER_ID, "u42");
        List<String> calls = ELvaChatServiceSdk.getCalls();
        // The last init made during launch passes the app key, domain and app id in that order.
        assertEquals("init[local_app_key, 127.0.0.1, local_app_id]", calls.get(calls.size() - 1));
        calls.clear();

        IFAQService.FAQInfo faq = new IFAQService.FAQInfo();
        faq.roleId = "r9";
        faq.vip = "3";
        faq.title = "FAQ";
        faq.roleName = "Hero";
        faq.serverId = "s1";
        faq.staffFlag = "1";
        faq.language = "zh-tw";
        ServiceFinderProxy.findService(IFAQService.class).showFAQ(faq);
        IStaffService.StaffInfo staff = new IStaffService.StaffInfo();
        staff.uid = "given";
        staff.roleId = "r9";
        staff.vip = "3";
        ServiceFinderProxy.findService(IStaffService.class).showStaffWindow(staff);
        // Both windows get tags built from roleId and vip, with vip written as viplv:3.
        String meta = "{elva-custom-metadata={elva-tags=[r9, viplv:3]}}";
        // FAQ maps zh-tw to zh_TW and uses the stored u42. Staff has no title or language, so it
        // sets name null and language en and passes its own uid "given".
        assertEquals(List.of("setName[FAQ]", "setSDKLanguage[zh_TW]", "showElva[Hero, u42, s1, 1, " + meta + "]",
                "setName[null]", "setSDKLanguage[en]", "showConversation[given, null, " + meta + "]"), calls);

        // The aihelper extra info exposes the same app id, key and domain that init received.
        Map<String, String> extra = ServiceFinderProxy.getServiceDispatcher()
                .findService("", IPluginUniqueService.class, "aihelper").getPluginExtraInfo();
        assertEquals(Map.of("app_id", "local_app_id", "app_key", "local_app_key", "domain", "127.0.0.1"), extra);
    }
}
