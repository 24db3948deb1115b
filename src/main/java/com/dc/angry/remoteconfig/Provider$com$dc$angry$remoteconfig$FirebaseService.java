/*
 * Registers FirebaseService as IFirebase with one finding. That finding writes the resolved
 * IAndroidService into the mAndroidService field, which is where sendEvent gets its Context. The
 * load, start and unload hooks are all no-ops.
 */
package com.dc.angry.remoteconfig;

import com.dc.angry.api.service.external.IFirebase;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.apt.meta.ServiceFindingMetadata;
import com.dc.angry.base.apt.meta.ServiceProviderMetadata;
import com.dc.angry.base.global.InitialType;
import com.dc.angry.base.global.InstanceProvider;

import java.util.ArrayList;
import java.util.List;

public class Provider$com$dc$angry$remoteconfig$FirebaseService implements IGenProvider {

    @Override
    public ServiceProviderMetadata[] init() {
        InstanceProvider<FirebaseService> instanceProvider = new InstanceProvider<>(FirebaseService::new);

        List<ServiceFindingMetadata<FirebaseService>> findings = new ArrayList<>();
        findings.add(ServiceFindingMetadata.create(
                "",
                IAndroidService.class,
                "",
                (meta) -> (value) -> meta.mAndroidService = value
        ));

        ServiceProviderMetadata<FirebaseService> provider = new ServiceProviderMetadata<FirebaseService>() {
            {
                this.path = "";
                this.serviceType = IFirebase.class;
                this.extra = "";
                this.serviceGetter = instanceProvider::getSingleTon;
                this.serviceFindings = findings;
                // FirebaseService takes no config section and has no start or unload steps, so the
                // hooks are empty.
                this.onLoadAction = (server, configManager) -> {};
                this.onStartAction = server -> {};
                this.onUnloadAction = server -> {};
                this.initialType = InitialType.JUST;
            }
        };

        return new ServiceProviderMetadata[]{
                provider
        };
    }
}
