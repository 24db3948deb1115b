/*
 * Module manifest for Firebase remote config: binds the external name RemoteConfigService at class
 * load, declares no service definitions, and supplies two providers, RemoteConfigService before
 * FirebaseService.
 */
package com.dc.angry.gen;

import com.dc.angry.base.apt.api.IGenManager;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.global.ExternalApiMapper;
import com.dc.angry.remoteconfig.IRemoteConfigService;
import com.dc.angry.remoteconfig.Provider$com$dc$angry$remoteconfig$FirebaseService;
import com.dc.angry.remoteconfig.Provider$com$dc$angry$remoteconfig$RemoteConfigService;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class GenManager$plugin_remoteconfig_firebase implements IGenManager {
    static {
        // Static initializer, run once before any method of this class, that registers
        // IRemoteConfigService in ExternalApiMapper under the name RemoteConfigService.
        ExternalApiMapper.map("RemoteConfigService", IRemoteConfigService.class);
    }

    @Override
    public Map<Type, String> getServiceDefines() {
        return new HashMap<>();
    }

    @Override
    public IGenProvider[] getServiceProviders() {
        return new IGenProvider[] {
                new Provider$com$dc$angry$remoteconfig$RemoteConfigService(),
                new Provider$com$dc$angry$remoteconfig$FirebaseService()
        };
    }
}
