// Stand-in for Firebase Remote Config: the server's values come from the app's asset
// "firebase_remote_config.json", a flat JSON object of key to value (no asset: the server has no
// values). Getters read the activated values over the defaults, as the real SDK does.
package com.google.firebase.remoteconfig;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class FirebaseRemoteConfig {

    private static final String ASSET = "firebase_remote_config.json";
    private static final Pattern TRUE = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);

    private static FirebaseApp sApp;
    private static FirebaseRemoteConfig sInstance;

    private final Context mContext;
    private volatile Map<String, String> mDefaults = Collections.emptyMap();
    private volatile Map<String, String> mActivated = Collections.emptyMap();

    private FirebaseRemoteConfig(Context context) {
        mContext = context;
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (sApp != app) {
            sApp = app;
            sInstance = new FirebaseRemoteConfig(app.getApplicationContext());
        }
        return sInstance;
    }

    public Task<Void> setDefaultsAsync(Map<String, Object> defaults) {
        mDefaults = toStrings(defaults);
        return Tasks.forResult(null);
    }

    /**
     * Each call reads the asset again, whereas the SDK serves a cached fetch until its minimum
     * fetch interval has passed.
     */
    public Task<Boolean> fetchAndActivate() {
        Map<String, String> fetched = Collections.emptyMap();
        try {
            if (Arrays.asList(mContext.getAssets().list("")).contains(ASSET)) {
                try (InputStream in = mContext.getAssets().open(ASSET)) {
                    fetched = toStrings(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
                }
            }
        } catch (Exception e) {
            return Tasks.forException(e);
        }
        boolean changed = !fetched.equals(mActivated);
        mActivated = fetched;
        return Tasks.forResult(changed);
    }

    public boolean getBoolean(String key) {
        // An activated value that is not true-like gives false here without trying the defaults,
        // whereas the SDK moves on to the default when a value matches neither its true nor its
        // false pattern.
        String value = value(key);
        return value != null && TRUE.matcher(value).matches();
    }

    public double getDouble(String key) {
        try {
            return Double.parseDouble(getString(key));
        } catch (NumberFormatException e) {
            return 0D;
        }
    }

    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public String getString(String key) {
        String value = value(key);
        return value == null ? "" : value;
    }

    private String value(String key) {
        String value = mActivated.get(key);
        return value != null ? value : mDefaults.get(key);
    }

    private static Map<String, String> toStrings(Map<String, Object> values) {
        Map<String, String> result = new HashMap<>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            result.put(e.getKey(), String.valueOf(e.getValue()));
        }
        return result;
    }
}
