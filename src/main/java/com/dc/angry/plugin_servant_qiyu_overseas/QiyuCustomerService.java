/*
 * Connects the Unicorn customer-service SDK to the framework's customer-service interfaces.
 * onServiceLoad stores the Config. When the application is created, onServiceStart configures
 * Unicorn with the app key and options() and loads the qiyu_config.json language table; SDK
 * initialisation waits for the protocol-agreement event. showCustomer derives locale, VIP level,
 * robot and group from the caller's info and that config, pushes user info through setUserInfo,
 * and opens the service screen only after that succeeds. getUnreadMsgCount follows the same
 * setUserInfo-then-act order, with createUserInfo and escapeJson building the user data sent each
 * time.
 */
package com.dc.angry.plugin_servant_qiyu_overseas;

import android.app.ActivityManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONCreator;
import com.alibaba.fastjson.annotation.JSONField;
import com.blankj.utilcode.util.SDCardUtils;
import com.dc.angry.abstraction.impl.log.AKLogger;
import com.dc.angry.api.service.IServiceLifecycle;
import com.dc.angry.api.service.external.ICustomerService;
import com.dc.angry.api.service.external.IDeviceService;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.api.service.internal.ICustomerInnerService;
import com.dc.angry.api.service.internal.IPackageInnerService;
import com.dc.angry.base.apt.ano.ServiceProvider;
import com.dc.angry.base.apt.ano.ServiceProviders;
import com.dc.angry.base.arch.AngryVoid;
import com.dc.angry.base.arch.action.Action0;
import com.dc.angry.base.arch.action.Action1;
import com.dc.angry.base.task.ITask;
import com.dc.angry.base.task.Tasker;
import com.dc.angry.utils.common.AppUtils;
import com.dc.angry.utils.common.DeviceUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.qiyukf.nimlib.sdk.RequestCallback;
import com.qiyukf.nimlib.sdk.StatusBarNotificationConfig;
import com.qiyukf.unicorn.api.ConsultSource;
import com.qiyukf.unicorn.api.UICustomization;
import com.qiyukf.unicorn.api.Unicorn;
import com.qiyukf.unicorn.api.YSFOptions;
import com.qiyukf.unicorn.api.YSFUserInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@ServiceProviders({@ServiceProvider(ICustomerService.class), @ServiceProvider(ICustomerInnerService.class)})
public class QiyuCustomerService implements ICustomerService, ICustomerInnerService, IServiceLifecycle<QiyuCustomerService.Config> {

    // Injected by the provider's findings; createUserInfo, options and showCustomer dereference
    // them without null checks, so they must be set first.
    IAndroidService androidService;
    IDeviceService deviceService;
    IPackageInnerService mPackageInnerService;
    // Language table read from the qiyu_config.json asset on application create; showCustomer maps
    // a language through it, so it is null until that event fires.
    JSONObject config_qiyu;
    private Config config;

    // Builds the user record: userId is the caller's uid, falls back to the device id, and is left
    // unset when both are empty. data is a JSON array assembled by hand, with each string value
    // passed through escapeJson so quotes and backslashes stay valid.
    private YSFUserInfo createUserInfo(CustomerInfo info, Map<String, Object> extra) {
        ActivityManager am = (ActivityManager) androidService.getActivity().getSystemService("activity");
        long totalMem = 0L;
        long availMem = 0L;
        // Without an ActivityManager both memory values stay 0 and are reported as 0.0GB.
        if (am != null) {
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(memoryInfo);
            totalMem = memoryInfo.totalMem;
            availMem = memoryInfo.availMem;
        }
        YSFUserInfo userInfo = new YSFUserInfo();
        if (!TextUtils.isEmpty(info.uid)) {
            userInfo.userId = info.uid;
        } else if (!TextUtils.isEmpty(deviceService.getDcDeviceId())) {
            userInfo.userId = deviceService.getDcDeviceId();
        }

        // Byte counts are divided by 1024 three times and shown with one decimal, e.g. 3221225472
        // bytes becomes 3.0GB. mobile_phone and email are sent hidden with no value. extra is
        // embedded in its toString form, so a map holding a=1 appears as {a=1}.
        String json = "[" +
                "{\"key\":\"real_name\", \"value\":\"" + escapeJson(info.roleName) + "\"}," +
                "{\"key\":\"mobile_phone\", \"hidden\":true}," +
                "{\"key\":\"email\", \"hidden\":true}," +
                "{\"index\":0, \"key\":\"roleName\", \"label\":\"角色名\", \"value\":\"" + escapeJson(info.roleName) + "\"}," +
                "{\"index\":1, \"key\":\"roleId\", \"label\":\"角色ID\", \"value\":\"" + escapeJson(info.roleId) + "\"}," +
                "{\"index\":2, \"key\":\"serverId\", \"label\":\"服务器ID\", \"value\":\"" + escapeJson(info.serverId) + "\"}," +
                "{\"index\":3, \"key\":\"serverName\", \"label\":\"服务器名称\", \"value\":\"" + escapeJson(info.serverName) + "\"}," +
                "{\"index\":4, \"key\":\"showId\", \"label\":\"展示ID\", \"value\":\"" + escapeJson(info.showId) + "\"}," +
                "{\"index\":5, \"key\":\"vip\", \"label\":\"VIP等级\", \"value\":\"" + escapeJson(info.vip) + "\"}," +
                "{\"index\":6, \"key\":\"uid\", \"label\":\"UID\", \"value\":\"" + escapeJson(info.uid) + "\"}," +
                "{\"index\":7, \"key\":\"recharge\", \"label\":\"充值金额\", \"value\":\"" + escapeJson(info.recharge) + "\"}," +
                "{\"index\":8, \"key\":\"deviceId\", \"label\":\"设备号\", \"value\":\"" + escapeJson(deviceService.getDcDeviceId()) + "\"}," +
                "{\"index\":9, \"key\":\"appVersion\", \"label\":\"应用版本\", \"value\":\"" + escapeJson(AppUtils.getAppVersionName()) + "\"}," +
                "{\"index\":10, \"key\":\"totalStorageSpace\", \"label\":\"设备存储空间\", \"value\":\"" + String.format("%.1f", SDCardUtils.getInternalTotalSize() / 1024.0 / 1024.0 / 1024.0) + "GB\"}," +
                "{\"index\":11, \"key\":\"freeStorageSpace\", \"label\":\"可用存储空间\", \"value\":\"" + String.format("%.1f", SDCardUtils.getInternalAvailableSize() / 1024.0 / 1024.0 / 1024.0) + "GB\"}," +
                "{\"index\":12, \"key\":\"totalMemory\", \"label\":\"设备运行内存\", \"value\":\"" + String.format("%.1f", totalMem / 1024.0 / 1024.0 / 1024.0) + "GB\"}," +
                "{\"index\":13, \"key\":\"freeMemory\", \"label\":\"可用运行内存\", \"value\":\"" + String.format("%.1f", availMem / 1024.0 / 1024.0 / 1024.0) + "GB\"}," +
                "{\"index\":14, \"key\":\"OSVersion\", \"label\":\"OS版本\", \"value\":\"" + escapeJson(deviceService.getOsVersion()) + "\"}," +
                "{\"index\":15, \"key\":\"networkType\", \"label\":\"网络类型\", \"value\":\"" + escapeJson(deviceService.getNetworkType()) + "\"}," +
                "{\"index\":16, \"key\":\"sdkVersion\", \"label\":\"SDK版本\", \"value\":\"8.3.1\"}," +
                "{\"index\":17, \"key\":\"extra\", \"label\":\"额外字段\", \"value\":\"" + escapeJson(extra) + "\"}" +
                "]";
        userInfo.data = json;
        return userInfo;
    }

    // Produces the body of a JSON string literal: fastjson quotes and escapes the text, then the
    // outer quotes are cut off, e.g. a"b becomes "a\"b" and then a\"b. A null value becomes the
    // text null through String.valueOf.
    private static String escapeJson(Object value) {
        String quoted = JSON.toJSONString(String.valueOf(value));
        return quoted.substring(1, quoted.length() - 1);
    }

    // Plugin settings filled through the @JSONCreator constructor; templateId, robotId and groupId
    // each hold a list of maps with a language entry and an integer id stored under that same key
    // name.
    public static class Config {
        private final String appKey;
        private final List<Map<String, Object>> templateIds;
        private final List<Map<String, Object>> robotIds;
        private final List<Map<String, Object>> groupIds;

        @JSONCreator
        public Config(
                @JSONField(name = "appKey") String appKey,
                @JSONField(name = "templateId") List<Map<String, Object>> templateIds,
                @JSONField(name = "robotId") List<Map<String, Object>> robotIds,
                @JSONField(name = "groupId") List<Map<String, Object>> groupIds) {
            this.appKey = appKey;
            this.templateIds = templateIds;
            this.robotIds = robotIds;
            this.groupIds = groupIds;
        }
    }

    // Builds SDK options: a fresh notification config and UI customization, message pulling from
    // the server, and a template chosen for the engine language.
    private YSFOptions options() {
        YSFOptions ysfOptions = new YSFOptions();

        ysfOptions.statusBarNotificationConfig = new StatusBarNotificationConfig();
        ysfOptions.uiCustomization = new UICustomization();
        ysfOptions.uiCustomization.screenOrientation = 2;
        ysfOptions.isPullMessageFromServer = true;

        // Template matching the engine language wins; the "default" entry is the fallback
        String lang = mPackageInnerService.getEngineLanguage();
        long templateId = 0;
        // Every entry needs a language value and an Integer id, since the loop calls equals on the
        // first and casts the second. Example: entries default→100 then en→200 give 200 for en and
        // 100 for fr. An exact match stops the loop, while a default entry is only remembered.
        for (Map<String, Object> map : config.templateIds) {
            if (map.get("language").equals("default")) {
                templateId = (int) map.get("templateId");
                continue;
            }
            if (map.get("language").equals(lang)) {
                ysfOptions.templateId = (int) map.get("templateId");
                break;
            }
        }
        // The default applies only when no match set a non-zero template, so a matched entry whose
        // id is 0 also falls back.
        if (ysfOptions.templateId == 0 && templateId != 0) {
            ysfOptions.templateId = templateId;
        }
        return ysfOptions;
    }

    // Tries at most five times; on error 702 the first retry logs out before trying again
    private void setUserInfo(final YSFUserInfo userInfo, final Action0 onDone, int retry) {
        // retry counts attempts: the first call passes 0, so attempts are numbered 1 to 5, and a
        // sixth call returns without contacting the SDK.
        if (++retry > 5) {
            return;
        }
        final int finalRetry = retry;
        Unicorn.setUserInfo(userInfo, new RequestCallback<Void>() {
            @Override
            public void onSuccess(Void param) {
                // onDone runs only on success; failures with codes other than 702 and any
                // exception end the chain without calling it.
                if (onDone != null) {
                    onDone.call();
                }
            }

            @Override
            public void onFailed(int code) {
                Log.d("dcsdk", "qy setUserInfo onFailed code: " + code);
                JSONObject object = new JSONObject();
                object.put("error_code", code);
                // number records which attempt failed, so logged events can be told apart across
                // retries.
                object.put("number", finalRetry);
                AKLogger.event("android_customer", "customer_qy_set_userinfo_fail", object);
                if (code == 702) {
                    if (finalRetry == 1) {
                        Unicorn.logout();
                        // Retries are posted to the main looper: 1500 ms after the logout on
                        // attempt 1, and 250 ms on later attempts.
                        new Handler(Looper.getMainLooper()).postDelayed(() -> setUserInfo(userInfo, onDone, finalRetry), 1500);
                    } else {
                        new Handler(Looper.getMainLooper()).postDelayed(() -> setUserInfo(userInfo, onDone, finalRetry), 250);
                    }
                }
            }

            @Override
            public void onException(Throwable exception) {
                Log.d("dcsdk", "qy setUserInfo onException");
            }
        });
    }

    @Override
    public void onServiceLoad(Config config) {
        this.config = config;
    }

    @Override
    public void onServiceUnload() {

    }

    @Override
    public void onServiceStart() {
        // Configuration runs on application create, while initSdk below waits for the
        // protocol-agreement event.
        androidService
                .getLifeCycle()
                .getOnApplicationCreate()
                .subscribe(() -> {
                    Unicorn.config(androidService.getApplication(), config.appKey,
                            options(), new QiyuImageLoader());
                    ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(androidService.getApplication()));

                    // Loads the language table that showCustomer later reads.
                    config_qiyu = JSONObject.parseObject(DeviceUtil.readAssets(androidService.getApplication(), "qiyu_config.json"));
                });
        androidService
                .getLifeCycle()
                .getOnAgreeProtocol()
                .subscribe(b -> Unicorn.initSdk());
    }

    @Override
    public void showCustomer(CustomerInfo info, Map<String, Object> extra) {
        // A null info or extra is replaced with an empty one, and an empty language falls back to
        // the engine language.
        if (info == null) {
            info = new CustomerInfo();
        }
        if (extra == null) {
            extra = new HashMap<>();
        }
        if (TextUtils.isEmpty(info.language)) {
            info.language = mPackageInnerService.getEngineLanguage();
        }
        // The table maps the caller's language to a Unicorn language code; without an entry, the
        // device language is used.
        String lang = config_qiyu.getString(info.language);
        if (TextUtils.isEmpty(lang)) {
            lang = deviceService.getDeviceLanguageCode();
        }
        String country = deviceService.getDeviceCountryCode();
        // Chinese variants are pinned explicitly: zh-cn gives zh/CN, while zh-tw and any other
        // language containing zh (e.g. zh-hk) give zh/TW. All others use the mapped language with
        // the device country.
        if ("zh-cn".equalsIgnoreCase(info.language)) {
            Unicorn.setLocalLanguage("zh", "CN");
        } else if ("zh-tw".equalsIgnoreCase(info.language)) {
            Unicorn.setLocalLanguage("zh", "TW");
        } else if (info.language.toLowerCase().contains("zh")) {
            Unicorn.setLocalLanguage("zh", "TW");
        } else {
            Unicorn.setLocalLanguage(lang, country);
        }
        int vip = 0;
        // vip stays 0 when info.vip is null or not a whole number, e.g. v3.
        try {
            vip = Integer.parseInt(info.vip);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String title = info.title;
        ConsultSource source = new ConsultSource("", title, "");
        source.vipLevel = vip;

        // The first robot entry whose language equals info.language exactly (case-sensitive) turns
        // robot-first on; with no match the source keeps its defaults. The group lookup below
        // works the same way.
        for (Map<String, Object> map : config.robotIds) {
            if (info.language.equals(map.get("language"))) {
                source.robotFirst = true;
                source.robotId = (int) map.get("robotId");
                break;
            }
        }

        for (Map<String, Object> map : config.groupIds) {
            if (info.language.equals(map.get("language"))) {
                source.groupId = (int) map.get("groupId");
                break;
            }
        }

        // Logs the resolved info, robotId and groupId as an analytics event before contacting the
        // SDK.
        JSONObject object = new JSONObject();
        object.put("customerInfo", info);
        object.put("robotId", source.robotId);
        object.put("groupId", source.groupId);
        AKLogger.event("android_customer", "customer_qy_info", object);

        // The service screen opens only after setUserInfo succeeds, so the session carries this
        // user's data.
        setUserInfo(createUserInfo(info, extra), () -> Unicorn.openServiceActivity(androidService.getActivity(), title, source), 0);
    }

    // Holds the latest listener. The SDK listener is added on the first registration only and
    // forwards to this field.
    Action1<Integer> action;

    @Override
    public void registerUnreadCountListener(Action1<Integer> action) {
        // added is true once a listener is stored, so later calls only swap the target that the
        // single SDK listener forwards to.
        boolean added = this.action != null;
        this.action = action;
        if (added) {
            return;
        }
        // Reading this.action at call time lets later registrations take effect without adding
        // another SDK listener.
        Unicorn.addUnreadCountChangeListener(unreadCount -> {
            if (this.action != null) {
                this.action.call(unreadCount);
            }
        }, true);
    }

    @Override
    public boolean isWindowShowing() {
        // Reports false regardless of SDK state.
        return false;
    }

    @Override
    public void notifyUnreadMsgCount() {

    }

    @Override
    public ITask<Integer> getUnreadMsgCount(CustomerInfo customerInfo) {
        // Pushes the given user's info first and reads the unread count only after that succeeds;
        // customerInfo must be non-null here, since createUserInfo reads its fields without a
        // check.
        return Tasker.empty()
                .hookMap((av, await) ->
                        setUserInfo(createUserInfo(customerInfo, new HashMap<>()), () -> await.onSuccess(AngryVoid.instance), 0))
                .map(av -> Unicorn.getUnreadCount()).toTask();
    }

    @Override
    public String getCustomerExtra() {
        // Fixed tag identifying this customer-service backend.
        return "qiYuOverseas";
    }
}
