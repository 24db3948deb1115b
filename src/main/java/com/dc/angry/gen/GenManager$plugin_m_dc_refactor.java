/*
 * Module manifest that declares no service definitions and supplies one provider, for
 * BigDataMonitorService, built fresh each time getServiceProviders runs.
 */
package com.dc.angry.gen;

import com.dc.angry.base.apt.api.IGenManager;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.plugin_m_dc_refactor.core.Provider$com$dc$angry$plugin_m_dc_refactor$core$BigDataMonitorService;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class GenManager$plugin_m_dc_refactor implements IGenManager {
    @Override
    public Map<Type, String> getServiceDefines() {
        // Empty, so this module contributes no type-to-name definitions.
        return new HashMap<>();
    }

    @Override
    public IGenProvider[] getServiceProviders() {
        return new IGenProvider[] {
                new Provider$com$dc$angry$plugin_m_dc_refactor$core$BigDataMonitorService()
        };
    }
}
