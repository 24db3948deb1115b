/*
 * Declares no service definitions and returns a fresh pair of providers on each call, the gateway
 * one first and then the push one.
 */
package com.dc.angry.gen;

import com.dc.angry.base.apt.api.IGenManager;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.gateway.Provider$com$dc$angry$gateway$GatewayService;
import com.dc.angry.gateway.push.Provider$com$dc$angry$gateway$push$PushService;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Supplies the gateway service and the push service that rides on its connection.
 */
public class GenManager$plugin_gateway implements IGenManager {
    @Override
    public Map<Type, String> getServiceDefines() {
        return new HashMap<>();
    }

    @Override
    public IGenProvider[] getServiceProviders() {
        // Each call builds new provider objects, so repeated calls share no metadata instances.
        return new IGenProvider[] {
                new Provider$com$dc$angry$gateway$GatewayService(),
                new Provider$com$dc$angry$gateway$push$PushService()
        };
    }
}
