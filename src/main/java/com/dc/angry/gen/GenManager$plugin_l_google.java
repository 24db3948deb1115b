package com.dc.angry.gen;

import com.dc.angry.base.apt.api.IGenManager;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.google_login.Provider$com$dc$angry$google_login$GoogleLoginService;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Adds the Google login provider, which serves both login roles. Unlike the Facebook plugin, it maps no external names, so
 * this class never touches ExternalApiMapper.
 */
public class GenManager$plugin_l_google implements IGenManager {
    @Override
    public Map<Type, String> getServiceDefines() {
        return new HashMap<>();
    }

    @Override
    public IGenProvider[] getServiceProviders() {
        return new IGenProvider[] {
                new Provider$com$dc$angry$google_login$GoogleLoginService()
        };
    }
}
