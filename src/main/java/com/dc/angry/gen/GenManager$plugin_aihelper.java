/*
 * Module manifest for the AI helper plugin: declares no service definitions, supplies the
 * AiHelperService provider and binds two external API names.
 */
package com.dc.angry.gen;

import com.dc.angry.api.service.external.IFAQService;
import com.dc.angry.api.service.external.IStaffService;
import com.dc.angry.apihelper.Provider$com$dc$angry$apihelper$AiHelperService;
import com.dc.angry.base.apt.api.IGenManager;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.global.ExternalApiMapper;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class GenManager$plugin_aihelper implements IGenManager {
    static {
        ExternalApiMapper.map("FAQService", IFAQService.class);
        ExternalApiMapper.map("StaffService", IStaffService.class);
    }

    @Override
    public Map<Type, String> getServiceDefines() {
        return new HashMap<>();
    }

    @Override
    public IGenProvider[] getServiceProviders() {
        return new IGenProvider[] {
                new Provider$com$dc$angry$apihelper$AiHelperService()
        };
    }
}
