/*
 * Fetches the advertising ID through Google Play services and caches the first non-empty value in
 * a static field. getGoogleID returns the cached value if there is one and otherwise refuses to
 * run on the main thread. It tries the static AdvertisingIdClient lookup first. If that throws or
 * returns an empty ID, it falls back to the getInfo call on a new client instance.
 */
package com.dc.angry.plugins.id_google;

import android.app.Application;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;

public class GoogleIDSDK {

    private static String sGoogleId = "";

    /**
     * 查看服务是否可用
     */
    public static boolean isHaveGoogleService(Application application) {
        int checkCode = GoogleApiAvailabilityLight.getInstance()
                .isGooglePlayServicesAvailable(application);

        if (checkCode == ConnectionResult.SUCCESS) {
            return true;
        }

        return false;
    }

    public static String getGoogleID(Application app) throws IllegalStateException {
        if (!TextUtils.isEmpty(sGoogleId)) {
            return sGoogleId;
        }

        // This check comes after the cache check, so a cached ID is returned even on the main
        // thread. Only an uncached lookup, which blocks, throws here.
        if (Looper.getMainLooper().getThread().getId() == Thread.currentThread().getId()) {
            throw new IllegalStateException(
                    "Calling this from your main thread can lead to deadlock");
        }

        try {

            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(app);
            // A null or empty ID is stored here too, but isEmpty treats it as missing, so the
            // fallback runs and later calls retry.
            sGoogleId = info.getId();

            if (!TextUtils.isEmpty(sGoogleId)) {
                return sGoogleId;
            }
        } catch (Exception e) {

        }

        return getGoogleIDFromClient(app);


    }

    /**
     * Returns an empty string when the fallback also fails, without throwing. The cache keeps no
     * value then, so the next call tries again.
     */
    private static String getGoogleIDFromClient(Application app) {
        // 获取google的id
        String googleID = "";
        try {
            AdvertisingIdClient advertisingIdClient = new AdvertisingIdClient(app);
            googleID = advertisingIdClient.getInfo().getId();
        } catch (Exception e) {
        }

        if (!TextUtils.isEmpty(googleID)) {
            sGoogleId = googleID;
            return googleID;
        }


        return "";
    }
}
