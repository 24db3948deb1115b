/*
 * Module manifest for the device login plugin: no service definitions, and one DeviceLoginService
 * provider created anew on each call.
 */
package com.dc.angry.gen;

import com.dc.angry.base.apt.api.IGenManager;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.device.Provider$com$dc$angry$device$DeviceLoginService;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class GenManager$plugin_l_device implements IGenManager {
    @Override
    public Map<Type, String> getServiceDefines() {
        // A new empty map per call, so nothing here is shared between callers.
        return new HashMap<>();
    }

    @Override
    public IGenProvider[] getServiceProviders() {
        return new IGenProvider[] {
                new Provider$com$dc$angry$device$DeviceLoginService()
        };
    }
}
