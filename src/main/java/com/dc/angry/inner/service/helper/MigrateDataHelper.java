/*
 * Moves data left by an older storage layout into the current stores, once per install.
 * migrateCache chains three task steps. The first copies the device id and event flags out of old
 * SharedPreferences files. The second decrypts a login file in the cache directory and replays a
 * social login. The third resends events saved in the SQLite event table through the monitor
 * service and then drops that table. The isMigrated preference is written only after all three
 * steps pass a value on, so a failing run is tried again on the next call.
 */
package com.dc.angry.inner.service.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.service.external.IDeviceService;
import com.dc.angry.api.service.external.IMonitorService;
import com.dc.angry.api.service.helper.IErrorMsgHelper;
import com.dc.angry.api.service.helper.IEventDaoHelper;
import com.dc.angry.api.service.helper.ILoginHelper;
import com.dc.angry.api.service.helper.IMigrateDataHelper;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.api.service.internal.ISocialService;
import com.dc.angry.base.apt.ano.FindService;
import com.dc.angry.base.apt.ano.ServiceProvider;
import com.dc.angry.base.ex.IBusinessException;
import com.dc.angry.base.task.ITask;
import com.dc.angry.base.task.Tasker;
import com.dc.angry.utils.common.DeviceUtil;
import com.dc.angry.utils.log.Agl;
import com.dc.angry.utils.sp.PreferManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@ServiceProvider(IMigrateDataHelper.class)
public class MigrateDataHelper implements IMigrateDataHelper {

    private static final String SP_DEVICEID = "DCDeviceId";

    private static final String KEY_DEVICEID = "deviceId";
    private static final String KEY_DEVICEID_TYPE = "deviceType";

    private static final String SP_ADMONITOR = "ADMonitor";
    private static final String KEY_ISACTIVITY = "isactivity";
    private static final String IS_ACTIVITY_TIMESTAMP = "timeStamp";

    private static final String KEY_IS_MIGRATED = "isMigrated";

    private static final String FILE_LONGE9 = "longe9.json";

    private static final String REPEAT_KEY = "isRepeat";
    private static final String ROLEID_KEY = "role_id";

    @FindService
    IAndroidService mAndroidService;

    @FindService
    IErrorMsgHelper mErrorMsgHelper;

    @FindService(extra = "dianchu")
    IMonitorService mMonitorService;

    @FindService
    IDeviceService mDeviceService;

    @FindService
    ILoginHelper mLoginHelper;

    @FindService
    IEventDaoHelper mEventDaoHelper;

    @Override
    public ITask<Integer> migrateCache(String cacheDir) {
        // Once the flag is true, the method returns 1 at once without reading the cache directory
        // or the old stores.
        final boolean isMigrated = PreferManager.get(KEY_IS_MIGRATED, false).booleanValue();
        if (isMigrated) {
            return Tasker.success(1);
        }
        // migrateEventInfo passes cacheDir through unchanged to migrateLoginInfo; migrateDatabase
        // ignores the login step's integer, and its own 1 becomes the result.
        return Tasker.just(cacheDir)
                .taskMap(this::migrateEventInfo)
                .taskMap(this::migrateLoginInfo)
                .taskMap(integer -> migrateDatabase())
                .map(integer -> {
                    PreferManager.set(KEY_IS_MIGRATED, true);
                    return integer;
                })
                .toTask();
    }

    private ITask<String> migrateEventInfo(String cacheDir) {
        return Tasker.empty()
                .hookMap((v, await) -> {
                    //Migrate deviceId
                    SharedPreferences deviceIdSP = mAndroidService.getContext()
                            .getSharedPreferences(SP_DEVICEID, Context.MODE_PRIVATE);
                    // The device id is copied only if its key exists; a missing type defaults to
                    // "". Both keys are then removed so a later run does not copy them again.
                    if (deviceIdSP != null && deviceIdSP.contains(KEY_DEVICEID)) {
                        DeviceUtil.cacheDeviceId(deviceIdSP.getString(KEY_DEVICEID, ""), deviceIdSP.getString(KEY_DEVICEID_TYPE, ""));
                        deviceIdSP.edit().remove(KEY_DEVICEID).apply();
                        deviceIdSP.edit().remove(KEY_DEVICEID_TYPE).apply();
                    }
                    //Migrate event info
                    SharedPreferences monitorSP = mAndroidService.getContext().getSharedPreferences(SP_ADMONITOR, Context.MODE_PRIVATE);
                    if (monitorSP != null) {
                        Map<String, ?> all = monitorSP.getAll();
                        for (Map.Entry<String, ?> item : all.entrySet()) {
                            String key = item.getKey();
                            // A key starting with either prefix is copied under the same key and
                            // value into the events preferences and then removed from the old
                            // file; any other key stays. For example "isactivity_login" is moved.
                            if (key != null && key.startsWith(KEY_ISACTIVITY)) {
                                PreferManager.useEvents().set(item.getKey(), item.getValue());
                                monitorSP.edit().remove(key).apply();
                            }
                            if (key != null && key.startsWith(IS_ACTIVITY_TIMESTAMP)) {
                                PreferManager.useEvents().set(item.getKey(), item.getValue());
                                monitorSP.edit().remove(key).apply();
                            }
                        }
                    }
                    // This step always succeeds and hands cacheDir to the login step.
                    await.onSuccess(cacheDir);
                })
                .toTask();
    }

    private ITask<Integer> migrateLoginInfo(String cacheDir) {
        return Tasker.empty()
                .hookMap((v, await) -> {
                    File file = new File(cacheDir, FILE_LONGE9);
                    if (file.exists()) {
                        //读取配置,加密的本地存储
                        FileInputStream inputStream = null;
                        // The buffer is sized from the file length and filled by a single read
                        // call.
                        byte[] body = new byte[(int) file.length()];
                        try {
                            inputStream = new FileInputStream(file);
                            inputStream.read(body);
                            inputStream.close();
                        } catch (IOException e) {
                            // A read failure raises error 952 rather than EmptyLoginInfoError, so
                            // it is not swallowed by doOnError below and stops the migration.
                            await.onError(new MigrateDataException(952,
                                    "\u8bfb\u53d6long9.json\u6587\u4ef6\u51fa\u73b0\u5f02\u5e38"));
                            return;
                        }
                        String encryptStr = new String(body, Charset.defaultCharset());
                        String decryptStr = null;
                        try {
                            decryptStr = decrypt(encryptStr);
                        } catch (Exception e) {
                            // A decryption failure likewise raises 953, which propagates and
                            // leaves isMigrated unset.
                            await.onError(new MigrateDataException(953,
                                    "\u89e3\u5bc6long9.json\u6587\u4ef6\u51fa\u73b0\u5f02\u5e38"));
                            return;
                        }
                        Agl.d("MigrateDataHelper migrateLoginInfo decryptStr = %s", decryptStr);
                        JSONObject jsonObject = JSONObject.parseObject(decryptStr);
                        if (jsonObject != null) {
                            Set<String> keys = jsonObject.keySet();
                            for (String eventItem : keys) {
                                // Only keys beginning with "event" are copied, each stored as an
                                // int value in the events preferences.
                                if (eventItem.startsWith("event")) {
                                    PreferManager.useEvents().set(eventItem, jsonObject.getIntValue(eventItem));
                                }
                            }

                            String thirdUid = jsonObject.getString("thirdUid");
                            String loginPlatform = jsonObject.getString("loginPlatform");
                            // A file without both thirdUid and loginPlatform counts as having no
                            // login to migrate.
                            if (TextUtils.isEmpty(thirdUid) || TextUtils.isEmpty(loginPlatform)) {
                                await.onError(new EmptyLoginInfoError());
                                return;
                            }
                            // The token passed to socialLogin carries the platform and uid, with a
                            // null token value.
                            await.onSuccess(new ISocialService.UidAndToken(loginPlatform, thirdUid, null));
                        } else {
                            await.onError(new EmptyLoginInfoError());
                        }
                    } else {
                        await.onError(new EmptyLoginInfoError());
                    }
                })
                .taskMap(this::socialLogin)
                .doOnError(throwable -> awaiter -> {
                    if (throwable instanceof EmptyLoginInfoError) {
                        awaiter.onSuccess("");
                        return;
                    }
                    awaiter.onError(throwable);
                })
                .map(s -> {
                    // The login file is deleted only once this step has produced a value, after a
                    // successful login or when there was no login info.
                    File file = new File(cacheDir, FILE_LONGE9);
                    if (file.exists()) {
                        file.delete();
                    }
                    return 1;
                })
                .toTask();
    }

    /**
     * Builds a request from device data and the token and sends it through the login helper's
     * requestUCenter. The platform fills both UidType and loginType. The task's result is the
     * platform string, which the caller maps to 1.
     */
    private ITask<String> socialLogin(ISocialService.UidAndToken token) {
        return Tasker.just(() -> {
            JSONObject requestParams = new JSONObject();
            requestParams.put("ActionId", 10010);
            requestParams.put("DeviceId", mDeviceService.getEngineDeviceId());
            requestParams.put("DcDeviceId", mDeviceService.getDcDeviceId());
            requestParams.put("DeviceType", mDeviceService.getDeviceType());
            requestParams.put("DeviceOs", mDeviceService.getDeviceOs());
            requestParams.put("UidType", token.platform);
            requestParams.put("ThirdUid", token.uid);
            requestParams.put("SocialToken", token.token);
            requestParams.put("Attach", token.extra);
            requestParams.put("loginType", token.platform);
            return requestParams;
        })
                .taskMap(mLoginHelper::requestUCenter)
                .map(s -> token.platform)
                .toTask();
    }

    private ITask<Integer> migrateDatabase() {
        return Tasker.empty()
                .hookMap((v, await) -> {
                    // getAllData returns null for an empty table or a failed read, in which case
                    // nothing is replayed but the table is still dropped.
                    List<IEventDaoHelper.EventInfo> allData = mEventDaoHelper.getAllData();
                    if (allData != null) {
                        for (IEventDaoHelper.EventInfo eventInfo : allData) {
                            JSONObject trackData = new JSONObject();
                            JSONObject eventJson = JSON.parseObject(eventInfo.jsonStr);
                            // isRepeat and role_id are lifted out of the event JSON into
                            // trackData, and the rest is nested under "data"; for example
                            // {"isRepeat":true,"role_id":"7","lvl":3} becomes
                            // {"isRepeat":true,"role_id":"7","data":{"lvl":3}}.
                            if (eventJson != null && eventJson.containsKey(REPEAT_KEY)) {
                                trackData.put(REPEAT_KEY, eventJson.getBooleanValue(REPEAT_KEY));
                                eventJson.remove(REPEAT_KEY);
                            }
                            if (eventJson != null && eventJson.containsKey(ROLEID_KEY)) {
                                trackData.put(ROLEID_KEY, eventJson.getString(ROLEID_KEY));
                                eventJson.remove(ROLEID_KEY);
                            }
                            trackData.put("data", eventJson);
                            mMonitorService.doMonitor(eventInfo.eventName, eventInfo.eventId, trackData);
                        }
                    }
                    await.onSuccess(1);
                })
                .map(integer -> {
                    // The table is dropped only after every stored event has been handed to
                    // doMonitor.
                    mEventDaoHelper.deleteTable();
                    return integer;
                })
                .toTask();
    }

    /**
     * Marks the case where there is no login info to migrate; migrateLoginInfo's doOnError
     * recognizes it and turns it into success.
     */
    private class EmptyLoginInfoError extends Throwable implements IBusinessException {
    }

    private String CIPHER_ALGORITHM_CBC = "AES/CBC/PKCS5Padding";

    /**
     * Empty input returns "". Otherwise the text is Base64-decoded, decrypted with AES in CBC mode
     * with PKCS5 padding, and turned back into a string using the platform default charset.
     */
    private String decrypt(String encryptStr) throws Exception {
        String decryptStr = "";
        if (TextUtils.isEmpty(encryptStr)) return decryptStr;

        byte[] decode = Base64.decode(encryptStr, Base64.DEFAULT);
        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM_CBC);
        SecretKeySpec skeySpec = new SecretKeySpec("AES_KEY_16_BYTES".getBytes(), "AES");
        IvParameterSpec iv = new IvParameterSpec("kXwL7X2+fgM=wuMd".getBytes());
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
        byte[] original = cipher.doFinal(decode);
        decryptStr = new String(original, Charset.defaultCharset());
        return decryptStr;
    }
}
