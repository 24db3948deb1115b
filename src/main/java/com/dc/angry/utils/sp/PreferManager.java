/*
 * Typed access to three private preferences files: a default store, one for events and one for
 * device data. The static get and set go to the default store, and the use methods return the
 * fixed Store instance for each file. A Store looks up its file from the Application on every
 * call, so Utils.init must run first.
 */
package com.dc.angry.utils.sp;

import android.content.Context;
import android.content.SharedPreferences;

import com.dc.angry.utils.common.Utils;

public final class PreferManager {

    private static final Store DEFAULT = new Store("angry_default");
    private static final Store EVENTS = new Store("angry_events");
    private static final Store DEVICE = new Store("angry_device");

    private PreferManager() {
    }

    public static <T> T get(String key, T defValue) {
        return DEFAULT.get(key, defValue);
    }

    public static void set(String key, Object value) {
        DEFAULT.set(key, value);
    }

    public static Store useDefault() {
        return DEFAULT;
    }

    public static Store useEvents() {
        return EVENTS;
    }

    public static Store useDevice() {
        return DEVICE;
    }

    /**
     * One named preferences file. Values are stored by their runtime type and read back by the
     * default's type; anything else (a Set, a bean) is kept as its string.
     */
    public static final class Store {
        private final String mName;

        Store(String name) {
            mName = name;
        }

        @SuppressWarnings("unchecked")
        public <T> T get(String key, T defValue) {
            SharedPreferences sp = sp();
            Object value;
            // The default's type picks the getter, and the stored type must match it. For example,
            // reading a key stored as a long with an int default makes getInt throw
            // ClassCastException.
            if (defValue instanceof Integer) {
                value = sp.getInt(key, (Integer) defValue);
            } else if (defValue instanceof Long) {
                value = sp.getLong(key, (Long) defValue);
            } else if (defValue instanceof Float) {
                value = sp.getFloat(key, (Float) defValue);
            } else if (defValue instanceof Boolean) {
                value = sp.getBoolean(key, (Boolean) defValue);
            } else {
                String s = sp.getString(key, null);
                // An absent key returns defValue unchanged, even when defValue is null.
                value = s == null ? defValue : s;
            }
            return (T) value;
        }

        public void set(String key, Object value) {
            SharedPreferences.Editor editor = sp().edit();
            if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else if (value instanceof Float) {
                editor.putFloat(key, (Float) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else {
                // A null value is stored as a null string, which Android treats as removing the
                // key, so a later get returns the default.
                editor.putString(key, value == null ? null : value.toString());
            }
            editor.apply();
        }

        // Looked up per call, so a store never outlives the application it was read from.
        private SharedPreferences sp() {
            return Utils.getApp().getSharedPreferences(mName, Context.MODE_PRIVATE);
        }
    }
}
