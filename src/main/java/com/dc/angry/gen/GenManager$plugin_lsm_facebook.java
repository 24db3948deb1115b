package com.dc.angry.gen;

import com.dc.angry.base.apt.api.IGenManager;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.global.ExternalApiMapper;
import com.dc.angry.facebook.Provider$com$dc$angry$facebook$FacebookService;
import com.dc.angry.plugin_lsm_facebook.monitor.IFacebookMonitor;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Among the plugin managers here, this is the only one that also maps an external name. Its
 * one provider covers core, login, social login, monitor and share.
 */
public class GenManager$plugin_lsm_facebook implements IGenManager {
    static {
        // "FacebookMonitor" is mapped only once this class is initialized. Its interface lives in
        // the plugin package, not the shared api package.
        ExternalApiMapper.map("FacebookMonitor", IFacebookMonitor.class);
    }

    @Override
    public Map<Type, String> getServiceDefines() {
        return new HashMap<>();
    }

    @Override
    public IGenProvider[] getServiceProviders() {
        return new IGenProvider[] {
                new Provider$com$dc$angry$facebook$FacebookService()
        };
    }
}
