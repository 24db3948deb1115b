/*
 * Supplies device facts (ids, model, locale, OS version, network type) and a runtime-permission
 * helper. Each permission request that reaches the system gets a fresh code and parks its callback
 * in a map; the result comes back through the lifecycle listener set up in onStart, which removes
 * the callback and reports whether every permission was granted. onStart needs mAndroidService
 * injected before it runs.
 */
package com.dc.angry.inner.service.external;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.interfaces.IAndroidLifeCycle;
import com.dc.angry.api.service.external.IDeviceService;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.api.service.internal.IDeviceInnerService;
import com.dc.angry.base.apt.ano.FindService;
import com.dc.angry.base.apt.ano.ServiceProvider;
import com.dc.angry.base.apt.ano.ServiceProviders;
import com.dc.angry.base.arch.action.Action1;
import com.dc.angry.base.config.ConfigName;
import com.dc.angry.utils.common.DeviceUtil;
import com.dc.angry.utils.common.NetworkUtils;
import com.dc.angry.utils.log.Agl;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

@ServiceProviders({
        @ServiceProvider(IDeviceService.class),
        @ServiceProvider(IDeviceInnerService.class)
})
public class DeviceService implements IDeviceService, IDeviceInnerService {

    @FindService
    IAndroidService mAndroidService;

    // Set by onLoad from device_config and reported by careAboutExit; false until onLoad runs.
    private boolean mCareAboutExit = false;

    private String mClientIp;

    // Codes start at 7000 and rise by one for each request sent to the system, e.g. 7000, then
    // 7001.
    private final AtomicInteger mNextRequestCode = new AtomicInteger(7000);

    // Pending callbacks keyed by request code, filled by requestPermission and drained by the
    // listener.
    private final Map<Integer, Action1<Boolean>> mPermissionResults = new ConcurrentHashMap<>();

    void onLoad(@ConfigName("device_config") JSONObject config) {
        // device_config is optional; without it a back press is left to the activity.
        mCareAboutExit = config != null && config.getBooleanValue("care_about_exit");
    }

    void onStart() {
        // args: requestCode, permissions, grantResults
        mAndroidService.getLifeCycle().register(IAndroidLifeCycle.Type.onRequestPermissionsResult, args -> {
            // remove makes each callback fire at most once; a code this service never issued finds
            // nothing and is ignored.
            Action1<Boolean> result = mPermissionResults.remove((int) args[0]);
            if (result != null) {
                result.call(allGranted((int[]) args[2]));
            }
        });
    }

    // A single entry that is not PERMISSION_GRANTED makes the whole request count as denied.
    private static boolean allGranted(int[] grantResults) {
        // An interrupted request comes back with no results, which counts as denied.
        if (grantResults == null || grantResults.length == 0) {
            return false;
        }
        for (int grant : grantResults) {
            if (grant != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String getDcDeviceId() {
        return DeviceUtil.getDeviceId();
    }

    @Override
    public String getEngineDeviceId() {
        return DeviceUtil.getUUID();
    }

    @Override
    public String getDeviceType() {
        return Build.MODEL;
    }

    @Override
    public String getDeviceOs() {
        return "android";
    }

    /**
     * Lower-case language and country, e.g. "zh-cn", "en-us", or the bare language when no country
     * is set.
     */
    @Override
    public String getDeviceLanguage() {
        Locale locale = Locale.getDefault();
        if (TextUtils.isEmpty(locale.getCountry())) {
            return locale.getLanguage();
        }
        // Lowercases with Locale.ROOT so the result does not depend on the default locale's case
        // rules.
        return (locale.getLanguage() + "-" + locale.getCountry()).toLowerCase(Locale.ROOT);
    }

    @Override
    public String getDeviceLanguageCode() {
        return Locale.getDefault().getLanguage();
    }

    @Override
    public String getDeviceCountryCode() {
        return Locale.getDefault().getCountry();
    }

    @Override
    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    @Override
    public String getNetworkType() {
        // Name of the enum constant that NetworkUtils reports.
        return NetworkUtils.getNetworkType().name();
    }

    @Override
    public void requestPermission(List<String> permissions, Action1<Boolean> result) {
        Activity activity = mAndroidService.getActivity();
        // Only permissions not yet granted are asked for; e.g. asking for camera and microphone
        // with camera already granted requests the microphone alone.
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // When everything is already granted, the callback runs at once on the caller's thread and
        // no code is used up.
        if (missing.isEmpty()) {
            result.call(true);
            return;
        }
        int requestCode = mNextRequestCode.getAndIncrement();
        // Stored before requestPermissions, so the listener finds the callback however soon the
        // result arrives.
        mPermissionResults.put(requestCode, result);
        activity.requestPermissions(missing.toArray(new String[0]), requestCode);
    }

    @Override
    public boolean careAboutExit() {
        return mCareAboutExit;
    }

    @Override
    public void updateClientIp(String ip) {
        Agl.d("client ip = " + ip);
        mClientIp = ip;
    }
}
