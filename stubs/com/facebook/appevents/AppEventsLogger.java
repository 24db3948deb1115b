// Stand-in for the Facebook SDK's app events logger: events are kept in memory in the order logged,
// readable through loggedEvents(), as "name{param=value, ...}" ("name valueToSum{...}" for purchases).
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppEventsLogger {

    private static final List<String> sLoggedEvents = new CopyOnWriteArrayList<>();

    private AppEventsLogger() {
    }

    public static List<String> loggedEvents() {
        return sLoggedEvents;
    }

    public static void activateApp(Application application) {
        checkInitialized();
        if (FacebookSdk.getAutoLogAppEventsEnabled()) {
            record("fb_mobile_activate_app", null);
        }
    }

    public static AppEventsLogger newLogger(Context context) {
        checkInitialized();
        return new AppEventsLogger();
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        Bundle params = new Bundle();
        params.putString("fb_currency", currency.getCurrencyCode());
        record("fb_mobile_purchase " + purchaseAmount.doubleValue(), params);
    }

    public void logEvent(String eventName, Bundle parameters) {
        record(eventName, parameters);
    }

    private static void checkInitialized() {
        if (!FacebookSdk.isInitialized()) {
            throw new FacebookException("The SDK has not been initialized, make sure to call FacebookSdk.sdkInitialize() first.");
        }
    }

    private static void record(String event, Bundle params) {
        // Unlike the SDK, which sends events to Facebook, each entry here is a string with its
        // parameters sorted by key: level "3" gives fb_mobile_level_achieved{fb_level=3}.
        Map<String, Object> values = new TreeMap<>();
        if (params != null) {
            for (String key : params.keySet()) {
                values.put(key, params.get(key));
            }
        }
        sLoggedEvents.add(event + values);
    }
}
