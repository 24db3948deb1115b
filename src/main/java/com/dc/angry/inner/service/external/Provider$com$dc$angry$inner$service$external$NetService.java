/*
 * Registers NetService under INetService with an empty path and extra. Its only lifecycle work is
 * load, which hands the "cdn_configs" JSON to onLoad; start and unload do nothing.
 */
package com.dc.angry.inner.service.external;

import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.service.external.INetService;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.apt.meta.ServiceFindingMetadata;
import com.dc.angry.base.apt.meta.ServiceProviderMetadata;
import com.dc.angry.base.global.InitialType;
import com.dc.angry.base.global.InstanceProvider;

import java.util.ArrayList;
import java.util.List;

public class Provider$com$dc$angry$inner$service$external$NetService implements IGenProvider {

    @Override
    public ServiceProviderMetadata[] init() {
        // NetService comes from its no-argument constructor and is handed out through
        // getSingleTon.
        InstanceProvider<NetService> ip = new InstanceProvider<>(NetService::new);
        // Empty, so nothing is injected into NetService.
        List<ServiceFindingMetadata> findings = new ArrayList<>();

        return new ServiceProviderMetadata[]{
            new ServiceProviderMetadata() {{
                path            = "";
                serviceType     = INetService.class;
                extra           = "";
                serviceGetter   = ip::getSingleTon;
                initialType     = InitialType.JUST;
                serviceFindings = findings;
                // "cdn_configs" must match the @ConfigName on onLoad.
                onLoadAction    = (i, c) -> ((NetService) i).onLoad(c.read("cdn_configs", JSONObject.class));
                // No start work, so NetService is ready as soon as onLoad returns.
                onStartAction   = (i) -> {};
                onUnloadAction  = (i) -> {};
            }}
        };
    }
}
