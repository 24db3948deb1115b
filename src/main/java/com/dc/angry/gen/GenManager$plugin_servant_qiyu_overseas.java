/*
 * Module manifest that supplies one QiyuCustomerService provider, created anew per call, and an
 * empty service-definition map.
 */
package com.dc.angry.gen;

import com.dc.angry.base.apt.api.IGenManager;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.plugin_servant_qiyu_overseas.Provider$com$dc$angry$plugin_servant_qiyu_overseas$QiyuCustomerService;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class GenManager$plugin_servant_qiyu_overseas implements IGenManager {
    @Override
    public Map<Type, String> getServiceDefines() {
        return new HashMap<>();
    }

    @Override
    public IGenProvider[] getServiceProviders() {
        // Returning a new array each call means callers cannot alter another caller's provider
        // list.
        return new IGenProvider[] {
                new Provider$com$dc$angry$plugin_servant_qiyu_overseas$QiyuCustomerService()
        };
    }
}
