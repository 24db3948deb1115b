/*
 * Singleton that reads and writes ints in the private "sp_utils" preferences file, fetched through
 * Utils.getApp() on each call, so Utils.init must have run first; writes go through apply, which
 * saves to disk in the background.
 */
package com.dc.angry.utils.common;

import android.content.Context;
import android.content.SharedPreferences;

public final class SPUtils {

    private static final SPUtils INSTANCE = new SPUtils();

    private SPUtils() {
    }

    public static SPUtils getInstance() {
        return INSTANCE;
    }

    public int getInt(String key, int defValue) {
        return sp().getInt(key, defValue);
    }

    public void put(String key, int value) {
        sp().edit().putInt(key, value).apply();
    }

    private SharedPreferences sp() {
        return Utils.getApp().getSharedPreferences("sp_utils", Context.MODE_PRIVATE);
    }
}
