/*
 * Module manifest for the OBB plugin: maps the external name ObbService when the class
 * initialises, declares no service definitions and supplies the ObbService provider.
 */
package com.dc.angry.gen;

import com.dc.angry.api.service.external.IObbService;
import com.dc.angry.base.apt.api.IGenManager;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.global.ExternalApiMapper;
import com.dc.angry.obb.Provider$com$dc$angry$obb$ObbService;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class GenManager$plugin_obb_google implements IGenManager {
    static {
        // Runs once at class load, so the name mapping exists before any provider is requested.
        ExternalApiMapper.map("ObbService", IObbService.class);
    }

    @Override
    public Map<Type, String> getServiceDefines() {
        return new HashMap<>();
    }

    @Override
    public IGenProvider[] getServiceProviders() {
        return new IGenProvider[] {
                new Provider$com$dc$angry$obb$ObbService()
        };
    }
}
