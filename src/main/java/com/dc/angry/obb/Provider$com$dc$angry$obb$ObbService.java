/*
 * Registers ObbService as the single IObbService instance. It lists the two services to inject
 * into its fields, reads the plugin_obb_google config for onLoad and hooks onStart; unloading does
 * nothing.
 */
package com.dc.angry.obb;

import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.service.external.IDeviceService;
import com.dc.angry.api.service.external.IObbService;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.apt.meta.ServiceFindingMetadata;
import com.dc.angry.base.apt.meta.ServiceProviderMetadata;
import com.dc.angry.base.global.InitialType;
import com.dc.angry.base.global.InstanceProvider;

import java.util.ArrayList;
import java.util.List;

public class Provider$com$dc$angry$obb$ObbService implements IGenProvider {

    @Override
    public ServiceProviderMetadata[] init() {
        // Wraps the constructor so serviceGetter hands out one shared ObbService through
        // getSingleTon.
        InstanceProvider<ObbService> ip = new InstanceProvider<>(ObbService::new);
        List<ServiceFindingMetadata> findings = new ArrayList<>();
        // Each finding names a service type and an extra, plus a setter that writes the found
        // service into the matching field of the instance.
        findings.add(ServiceFindingMetadata.create("", IAndroidService.class, "", (o)-> (service)-> ((ObbService)o).mAndroidService = service));
        findings.add(ServiceFindingMetadata.create("", IDeviceService.class, "", (o)-> (service)-> ((ObbService)o).mDeviceService = service));

        return new ServiceProviderMetadata[]{
            new ServiceProviderMetadata() {{
                path            = "";
                serviceType     = IObbService.class;
                extra           = "";
                serviceGetter   = ip::getSingleTon;
                initialType     = InitialType.JUST;
                serviceFindings = findings;
                // Uses the same config key that the onLoad parameter is annotated with, read as a
                // JSONObject.
                onLoadAction    = (i, c) -> ((ObbService)i).onLoad(c.read("plugin_obb_google", JSONObject.class));
                onStartAction   = (i) -> ((ObbService)i).onStart();
                onUnloadAction  = (i)-> {};
            }}
        };
    }
}
