/*
 * Builds the registry entries for one PackageService object, which is served under both
 * IPackageService and IPackageInnerService through a single InstanceProvider. One findings list,
 * shared by both entries, has the container inject an IDeviceService into the object's
 * mDeviceService field. Both entries give the same actions: load passes the JSON read under
 * "package_config" to onLoad, start calls onStart, and unload does nothing. A change to one
 * entry's actions should be made to the other as well, or the two lookups will behave differently.
 */
package com.dc.angry.inner.service.external;

import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.service.external.IDeviceService;
import com.dc.angry.api.service.external.IPackageService;
import com.dc.angry.api.service.internal.IPackageInnerService;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.apt.meta.ServiceFindingMetadata;
import com.dc.angry.base.apt.meta.ServiceProviderMetadata;
import com.dc.angry.base.global.InitialType;
import com.dc.angry.base.global.InstanceProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers PackageService under IPackageService and IPackageInnerService; both entries share one
 * instance.
 */
public class Provider$com$dc$angry$inner$service$external$PackageService implements IGenProvider {

    @Override
    public ServiceProviderMetadata[] init() {
        // Both entries take their serviceGetter from this one provider, so the two lookups reach
        // the same PackageService.
        InstanceProvider<PackageService> ip = new InstanceProvider<>(PackageService::new);
        List<ServiceFindingMetadata> findings = new ArrayList<>();
        // The setter is curried: given the service object o, it returns an action that stores the
        // found IDeviceService into o's mDeviceService field.
        findings.add(ServiceFindingMetadata.create("", IDeviceService.class, "", (o) -> (service) -> ((PackageService) o).mDeviceService = service));

        return new ServiceProviderMetadata[]{
            new ServiceProviderMetadata() {{
                path            = "";
                serviceType     = IPackageService.class;
                extra           = "";
                serviceGetter   = ip::getSingleTon;
                initialType     = InitialType.JUST;
                serviceFindings = findings;
                // "package_config" must match the @ConfigName on onLoad.
                onLoadAction    = (i, c) -> ((PackageService) i).onLoad(c.read("package_config", JSONObject.class));
                onStartAction   = (i) -> ((PackageService) i).onStart();
                onUnloadAction  = (i) -> {};
            }},
            new ServiceProviderMetadata() {{
                path            = "";
                serviceType     = IPackageInnerService.class;
                extra           = "";
                serviceGetter   = ip::getSingleTon;
                initialType     = InitialType.JUST;
                serviceFindings = findings;
                // Reads the same "package_config" key as the first entry, so both lookups load
                // from one config section.
                onLoadAction    = (i, c) -> ((PackageService) i).onLoad(c.read("package_config", JSONObject.class));
                onStartAction   = (i) -> ((PackageService) i).onStart();
                onUnloadAction  = (i) -> {};
            }}
        };
    }
}
