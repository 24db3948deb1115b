/*
 * Forwards events to Firebase Analytics. sendEvent copies every parameter into a Bundle as a
 * string and logs it under the given event name, using the Context from the injected
 * IAndroidService.
 */
package com.dc.angry.remoteconfig;

import android.os.Bundle;

import com.dc.angry.api.service.external.IFirebase;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.base.apt.ano.FindService;
import com.dc.angry.base.apt.ano.ServiceProvider;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Map;

@ServiceProvider(IFirebase.class)
public class FirebaseService implements IFirebase {

    @FindService
    IAndroidService mAndroidService;

    @Override
    public void sendEvent(String eventName, Map<String, Object> params) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            // String.valueOf turns numbers into text and null into "null", so Firebase receives
            // every parameter as a string; for example, 3 becomes "3".
            bundle.putString(entry.getKey(), String.valueOf(entry.getValue()));
        }
        FirebaseAnalytics.getInstance(mAndroidService.getContext()).logEvent(eventName, bundle);
    }
}
