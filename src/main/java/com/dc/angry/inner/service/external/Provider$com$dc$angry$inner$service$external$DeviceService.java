/*
 * Builds two registry entries for DeviceService, one per interface, that share one
 * InstanceProvider, one injection list and the same lifecycle actions. Load reads device_config
 * into onLoad, start calls onStart, and IAndroidService is injected through the findings list.
 */
package com.dc.angry.inner.service.external;

import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.service.external.IDeviceService;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.api.service.internal.IDeviceInnerService;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.apt.meta.ServiceFindingMetadata;
import com.dc.angry.base.apt.meta.ServiceProviderMetadata;
import com.dc.angry.base.global.InitialType;
import com.dc.angry.base.global.InstanceProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers DeviceService under IDeviceService and IDeviceInnerService; both entries share one
 * instance.
 */
public class Provider$com$dc$angry$inner$service$external$DeviceService implements IGenProvider {

    @Override
    public ServiceProviderMetadata[] init() {
        InstanceProvider<DeviceService> ip = new InstanceProvider<>(DeviceService::new);
        // Shared by both entries, so the injection is described once for the same instance.
        List<ServiceFindingMetadata> findings = new ArrayList<>();
        // The setter casts the target back to DeviceService and assigns the package-private
        // mAndroidService, an assignment that compiles only from within the same package.
        findings.add(ServiceFindingMetadata.create("", IAndroidService.class, "", (o) -> (service) -> ((DeviceService) o).mAndroidService = service));

        return new ServiceProviderMetadata[]{
            new ServiceProviderMetadata() {{
                path            = "";
                serviceType     = IDeviceService.class;
                extra           = "";
                // Both entries use ip::getSingleTon, so IDeviceService and IDeviceInnerService
                // lookups resolve through one provider.
                serviceGetter   = ip::getSingleTon;
                initialType     = InitialType.JUST;
                serviceFindings = findings;
                // "device_config" must match the @ConfigName on onLoad.
                onLoadAction    = (i, c) -> ((DeviceService) i).onLoad(c.read("device_config", JSONObject.class));
                // Registers the permission-result listener, so the Android service must be injected.
                onStartAction   = (i) -> ((DeviceService) i).onStart();
                onUnloadAction  = (i) -> {};
            }},
            new ServiceProviderMetadata() {{
                path            = "";
                serviceType     = IDeviceInnerService.class;
                extra           = "";
                serviceGetter   = ip::getSingleTon;
                initialType     = InitialType.JUST;
                serviceFindings = findings;
                onLoadAction    = (i, c) -> ((DeviceService) i).onLoad(c.read("device_config", JSONObject.class));
                onStartAction   = (i) -> ((DeviceService) i).onStart();
                onUnloadAction  = (i) -> {};
            }}
        };
    }
}
