/*
 * Registers RemoteConfigService under two types: IRemoteConfigService with an empty extra, and
 * IRemoteConfigInnerService with the extra "firebase". Both entries share one InstanceProvider and
 * one findings list, which fill mFirebaseService and mAndroidService. On load, both entries read
 * the plugin_remoteconfig_firebase section into RemoteConfigService.Config, and start and unload
 * forward to the instance's hooks.
 */
package com.dc.angry.remoteconfig;

import com.dc.angry.api.service.external.IFirebase;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.api.service.internal.IRemoteConfigInnerService;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.apt.meta.ServiceFindingMetadata;
import com.dc.angry.base.apt.meta.ServiceProviderMetadata;
import com.dc.angry.base.global.InitialType;
import com.dc.angry.base.global.InstanceProvider;

import java.util.ArrayList;
import java.util.List;

public class Provider$com$dc$angry$remoteconfig$RemoteConfigService implements IGenProvider {

    @Override
    public ServiceProviderMetadata[] init() {
        InstanceProvider<RemoteConfigService> instanceProvider = new InstanceProvider<>(RemoteConfigService::new);

        // This one list is shared by both entries below, so a finding added here applies whichever
        // of the two types the service is reached through.
        List<ServiceFindingMetadata<RemoteConfigService>> findings = new ArrayList<>();
        findings.add(ServiceFindingMetadata.create(
                "",
                IFirebase.class,
                "",
                (meta) -> (value) -> meta.mFirebaseService = value
        ));
        findings.add(ServiceFindingMetadata.create(
                "",
                IAndroidService.class,
                "",
                (meta) -> (value) -> meta.mAndroidService = value
        ));

        ServiceProviderMetadata<RemoteConfigService> remoteConfig = new ServiceProviderMetadata<RemoteConfigService>() {
            {
                this.path = "";
                this.serviceType = IRemoteConfigService.class;
                this.extra = "";
                // Uses the same getter as remoteConfigInner, so both types hand out what
                // getSingleTon returns from the one InstanceProvider.
                this.serviceGetter = instanceProvider::getSingleTon;
                this.serviceFindings = findings;
                this.onLoadAction = (server, configManager) -> server.onServiceLoad(configManager.read("plugin_remoteconfig_firebase", RemoteConfigService.Config.class));
                this.onStartAction = server -> server.onServiceStart();
                this.onUnloadAction = server -> server.onServiceUnload();
                this.initialType = InitialType.JUST;
            }
        };

        ServiceProviderMetadata<RemoteConfigService> remoteConfigInner = new ServiceProviderMetadata<RemoteConfigService>() {
            {
                this.path = "";
                this.serviceType = IRemoteConfigInnerService.class;
                // Only this entry carries an extra, "firebase"; the IRemoteConfigService entry
                // leaves it empty.
                this.extra = "firebase";
                this.serviceGetter = instanceProvider::getSingleTon;
                this.serviceFindings = findings;
                // These hooks match the IRemoteConfigService entry's, and each acts on the
                // instance from the shared InstanceProvider.
                this.onLoadAction = (server, configManager) -> server.onServiceLoad(configManager.read("plugin_remoteconfig_firebase", RemoteConfigService.Config.class));
                this.onStartAction = server -> server.onServiceStart();
                this.onUnloadAction = server -> server.onServiceUnload();
                this.initialType = InitialType.JUST;
            }
        };

        // Two entries, in this order: IRemoteConfigService first, then IRemoteConfigInnerService.
        return new ServiceProviderMetadata[]{
                remoteConfig,
                remoteConfigInner
        };
    }
}
