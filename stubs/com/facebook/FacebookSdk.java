// Stand-in for the Facebook SDK's global settings.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static volatile String sApplicationId;
    private static volatile Context sContext;
    private static volatile boolean sAutoLogAppEvents = true;

    private FacebookSdk() {
    }

    public static void setApplicationId(String applicationId) {
        sApplicationId = applicationId;
    }

    public static String getApplicationId() {
        // This stub gives null until setApplicationId, while the SDK also reads the id from the
        // manifest on init.
        return sApplicationId;
    }

    public static void sdkInitialize(Context context) {
        sContext = context.getApplicationContext();
    }

    public static boolean isInitialized() {
        return sContext != null;
    }

    public static void setAutoLogAppEventsEnabled(boolean enabled) {
        sAutoLogAppEvents = enabled;
    }

    public static boolean getAutoLogAppEventsEnabled() {
        return sAutoLogAppEvents;
    }
}
