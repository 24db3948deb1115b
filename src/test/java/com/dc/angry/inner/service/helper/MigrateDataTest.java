/*
 * Checks IMigrateDataHelper.migrateCache, which is given the cache directory and reads the
 * encrypted longe9.json produced by longe9. It moves the device id and ADMonitor flags from old
 * SharedPreferences into the SDK's stores, replays events stored through IEventDaoHelper, and logs
 * in with the file's thirdUid and loginPlatform. Each test starts a GatewayStubServer and a
 * connected SDKInterface through LoginTest.launchConnected, and reuses LoginTest's await, code,
 * find and waitUntil. The isMigrated flag decides whether a later call does anything. It is set
 * after a successful run, including one with no file, and stays false after a failure so the next
 * call tries again.
 */
package com.dc.angry.inner.service.helper;

import static org.junit.Assert.*;
import static com.dc.angry.inner.service.helper.LoginTest.await;
import static com.dc.angry.inner.service.helper.LoginTest.code;
import static com.dc.angry.inner.service.helper.LoginTest.find;
import static com.dc.angry.inner.service.helper.LoginTest.waitUntil;

import android.content.SharedPreferences;

import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.external.IDeviceService;
import com.dc.angry.api.service.helper.IEventDaoHelper;
import com.dc.angry.api.service.helper.ILoginHelper;
import com.dc.angry.api.service.helper.IMigrateDataHelper;
import com.dc.angry.api.service.internal.ISocialService;
import com.dc.angry.api.service.internal.IUserService;
import com.dc.angry.utils.sp.PreferManager;
import com.dc.stub.gateway.GatewayStubServer;
import com.talvilin.gok.SDKInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class MigrateDataTest {
    private GatewayStubServer mServer;
    private SDKInterface mActivity;
    private File mFile;

    @Before
    public void setUp() throws Exception {
        mServer = GatewayStubServer.start(18600);
        mActivity = LoginTest.launchConnected();
        // The file sits directly in the cache dir, and migrate() passes that dir
        // (mFile.getParent()) to migrateCache.
        mFile = new File(mActivity.getCacheDir(), "longe9.json");
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** The old SDK's login file: AES/CBC with MigrateDataHelper's key and IV, then Base64. */
    private void longe9(String json) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("AES_KEY_16_BYTES".getBytes(), "AES"), new IvParameterSpec("kXzW0A4+idU=tlMu".getBytes()));
        // Files.write replaces any earlier file, so a test can call longe9 more than once to
        // change the payload.
        Files.write(mFile.toPath(), Base64.getEncoder().encode(cipher.doFinal(json.getBytes(StandardCharsets.UTF_8))));
    }

    private Object migrate() throws Exception {
        return await(find(IMigrateDataHelper.class, "").migrateCache(mFile.getParent()));
    }

    private static String userId() {
        return find(IUserService.class, "").getUserId();
    }

    private SharedPreferences old(String name) {
        return mActivity.getSharedPreferences(name, 0);
    }

    @Test
    public void migrateMovesOldDataLogsInAndReplaysEvents() throws Exception {
        // Sets up the old stores: deviceId and deviceType in DCDeviceId, and two event values plus
        // an unrelated key in ADMonitor.
        old("DCDeviceId").edit().putString("deviceId", "old-device").putString("deviceType", "imei").commit();
        old("ADMonitor").edit().putBoolean("isactivity9", true).putLong("timeStamp9", 42L).putString("other", "x").commit();
        IEventDaoHelper dao = find(IEventDaoHelper.class, "");
        // The replayed event is later counted as event_5r1, which is the event name joined with
        // the role_id r1 from its data.
        dao.insertData("event_5", "level up", "{\"role_id\":\"r1\",\"lv\":3}", "1");
        longe9("{\"thirdUid\":\"fb-old\",\"loginPlatform\":\"facebook\",\"event_9\":1}");

        // A successful migration resolves to 1.
        assertEquals(1, migrate());
        assertEquals("old-device", find(IDeviceService.class, "").getDcDeviceId());
        assertFalse(old("DCDeviceId").contains("deviceId"));
        // Only the migrated keys leave ADMonitor, so "other" is the single remaining entry.
        assertEquals(Collections.singletonMap("other", "x"), old("ADMonitor").getAll());
        assertTrue(PreferManager.useEvents().get("isactivity9", false));
        assertEquals(Long.valueOf(42), PreferManager.useEvents().get("timeStamp9", 0L));
        assertEquals(Integer.valueOf(1), PreferManager.useEvents().get("event_9", 0));
        assertFalse(mFile.exists());
        // Replayed events are drained; getAllData then returns null, not an empty list.
        assertNull(dao.getAllData());
        // Replay finishes asynchronously, so the counter is awaited instead of asserted directly.
        waitUntil(() -> PreferManager.useEvents().get("event_5r1", 0) == 1);

        String userId = userId();
        // A social login with the file's facebook uid lands on the same user, which shows the
        // migration logged in as that account.
        await(ServiceFinderProxy.findService("helper/login", ILoginHelper.class, "").socialLogin(new ISocialService.UidAndToken("facebook", "fb-old", null)));
        assertEquals(userId, userId());
    }

    @Test
    public void noFileMigratesOnceThenSkips() throws Exception {
        // With no file, migration still succeeds, sets isMigrated and logs nobody in.
        assertEquals(1, migrate());
        assertEquals("", userId());
        assertTrue(PreferManager.get("isMigrated", false));

        old("DCDeviceId").edit().putString("deviceId", "late-device").commit();
        longe9("{\"thirdUid\":\"fb-late\",\"loginPlatform\":\"facebook\"}");
        // Once isMigrated is set, a later call still returns 1 but leaves the new file in place
        // and does not copy the new device id.
        assertEquals(1, migrate());
        assertTrue(mFile.exists());
        assertEquals("", find(IDeviceService.class, "").getDcDeviceId());
    }

    @Test
    public void badFileOrFailedLoginKeepsDataUntilFileWithoutLogin() throws Exception {
        IEventDaoHelper dao = find(IEventDaoHelper.class, "");
        dao.insertData("event_6", "open", "{}", "1");
        Files.write(mFile.toPath(), "%% not base64 %%".getBytes());
        // Content that is not Base64 fails with a Throwable whose message starts with 953.
        assertTrue(((Throwable) migrate()).getMessage().startsWith("953"));

        longe9("{\"thirdUid\":\"w-1\",\"loginPlatform\":\"wechat\"}");
        // A readable file with the unknown platform wechat fails with login error 101003. The
        // file, the stored events and the cleared flag are all kept for a retry.
        assertEquals(101003, code(migrate()));
        assertTrue(mFile.exists());
        assertNotNull(dao.getAllData());
        assertFalse(PreferManager.get("isMigrated", false));

        // A file with no thirdUid skips the login but still completes: event_7 is copied, the file
        // and events are removed, and isMigrated is set.
        longe9("{\"event_7\":1,\"loginPlatform\":\"facebook\"}");
        assertEquals(1, migrate());
        assertEquals(Integer.valueOf(1), PreferManager.useEvents().get("event_7", 0));
        assertFalse(mFile.exists());
        assertNull(dao.getAllData());
        assertEquals("", userId());
        assertTrue(PreferManager.get("isMigrated", false));
    }
}
