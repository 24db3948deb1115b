/*
 * Module manifest for Google payment: declares no service definitions and supplies two providers,
 * GooglePayService first and then Google from the util package.
 */
package com.dc.angry.gen;

import com.dc.angry.base.apt.api.IGenManager;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.google_pay.Provider$com$dc$angry$google_pay$GooglePayService;
import com.dc.angry.google_pay.util.Provider$com$dc$angry$google_pay$util$Google;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class GenManager$plugin_pay_google implements IGenManager {
    @Override
    public Map<Type, String> getServiceDefines() {
        return new HashMap<>();
    }

    @Override
    public IGenProvider[] getServiceProviders() {
        // Both provider objects are created anew on every call.
        return new IGenProvider[] {
                new Provider$com$dc$angry$google_pay$GooglePayService(),
                new Provider$com$dc$angry$google_pay$util$Google()
        };
    }
}
