// Stand-in for the AppsFlyer attribution SDK: keeps the started key and the logged events on this device.
package com.appsflyer;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AppsFlyerLib {
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private final List<String> mLoggedEvents = Collections.synchronizedList(new ArrayList<>());
    private String mDevKey;

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void start(Context context, String devKey) {
        mDevKey = devKey;
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        if (mDevKey == null) {
            return;
        }
        mLoggedEvents.add(eventName + " " + eventValues);
    }

    public String getAppsFlyerUID(Context context) {
        android.content.SharedPreferences sp = context.getSharedPreferences("appsflyer_stub", Context.MODE_PRIVATE);
        String uid = sp.getString("uid", null);
        if (uid == null) {
            uid = System.currentTimeMillis() + "-" + UUID.randomUUID().toString().substring(0, 8);
            sp.edit().putString("uid", uid).apply();
        }
        return uid;
    }

    /**
     * Not part of the AppsFlyer SDK: hands tests a copy of the events this stub keeps instead of
     * sending them.
     */
    public List<String> getLoggedEvents() {
        return new ArrayList<>(mLoggedEvents);
    }
}
