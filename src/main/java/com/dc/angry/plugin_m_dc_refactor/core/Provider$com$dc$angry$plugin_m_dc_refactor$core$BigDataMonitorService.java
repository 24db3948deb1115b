/*
 * Registers BigDataMonitorService as IBigDataMonitorService. init builds four findings, for
 * IDeviceService, IAndroidService, IAppsFlyer and IPackageService. Each finding is a curried
 * function that takes the service instance and then the resolved dependency; three go through
 * setters and IAppsFlyer is written straight to the appsFlyer field. On load, the instance gets
 * the Config read from the plugin_m_dc_refactor section, and start and unload forward to the
 * instance's own hooks.
 */
package com.dc.angry.plugin_m_dc_refactor.core;

import com.dc.angry.api.service.external.IAppsFlyer;
import com.dc.angry.api.service.external.IBigDataMonitorService;
import com.dc.angry.api.service.external.IDeviceService;
import com.dc.angry.api.service.external.IPackageService;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.apt.meta.ServiceFindingMetadata;
import com.dc.angry.base.apt.meta.ServiceProviderMetadata;
import com.dc.angry.base.global.InitialType;
import com.dc.angry.base.global.InstanceProvider;

import java.util.ArrayList;
import java.util.List;

public class Provider$com$dc$angry$plugin_m_dc_refactor$core$BigDataMonitorService implements IGenProvider {

    @Override
    public ServiceProviderMetadata[] init() {
        InstanceProvider<BigDataMonitorService> instanceProvider = new InstanceProvider<>(BigDataMonitorService::new);

        // Typed with BigDataMonitorService, so each lambda below sees the instance as that class
        // and calls its members without casts.
        List<ServiceFindingMetadata<BigDataMonitorService>> findings = new ArrayList<>();
        findings.add(ServiceFindingMetadata.create(
                "",
                IDeviceService.class,
                "",
                (meta) -> (value) -> meta.setDeviceService(value)
        ));
        findings.add(ServiceFindingMetadata.create(
                "",
                IAndroidService.class,
                "",
                (meta) -> (value) -> meta.setAndroidService(value)
        ));
        // Assigned to the field rather than through a setter, so no setter code runs when this
        // dependency arrives.
        findings.add(ServiceFindingMetadata.create(
                "",
                IAppsFlyer.class,
                "",
                (meta) -> (value) -> meta.appsFlyer = value
        ));
        findings.add(ServiceFindingMetadata.create(
                "",
                IPackageService.class,
                "",
                (meta) -> (value) -> meta.setPackageService(value)
        ));

        ServiceProviderMetadata<BigDataMonitorService> provider = new ServiceProviderMetadata<BigDataMonitorService>() {
            {
                this.path = "";
                this.serviceType = IBigDataMonitorService.class;
                this.extra = "";
                this.serviceGetter = instanceProvider::getSingleTon;
                this.serviceFindings = findings;
                // configManager.read maps the plugin_m_dc_refactor section onto
                // BigDataMonitorService.Config, and the result is passed to onServiceLoad as is.
                this.onLoadAction = (server, configManager) -> server.onServiceLoad(configManager.read("plugin_m_dc_refactor", BigDataMonitorService.Config.class));
                this.onStartAction = server -> server.onServiceStart();
                this.onUnloadAction = server -> server.onServiceUnload();
                this.initialType = InitialType.JUST;
            }
        };

        // A single entry, so the service is registered under IBigDataMonitorService alone.
        return new ServiceProviderMetadata[]{
                provider
        };
    }
}
