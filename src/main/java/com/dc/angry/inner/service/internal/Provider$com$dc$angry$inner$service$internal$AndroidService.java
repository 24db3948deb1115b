/*
 * Registers AndroidService as the single IAndroidService entry, served from one InstanceProvider.
 * It has no injected dependencies, and load and unload do nothing. The start action calls
 * AndroidService.onStart.
 */
package com.dc.angry.inner.service.internal;

import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.apt.meta.ServiceFindingMetadata;
import com.dc.angry.base.apt.meta.ServiceProviderMetadata;
import com.dc.angry.base.global.InitialType;
import com.dc.angry.base.global.InstanceProvider;

import java.util.ArrayList;
import java.util.List;

public class Provider$com$dc$angry$inner$service$internal$AndroidService implements IGenProvider {

    @Override
    public ServiceProviderMetadata[] init() {
        InstanceProvider<AndroidService> ip = new InstanceProvider<>(AndroidService::new);
        // The list stays empty because AndroidService has no fields for the container to inject.
        List<ServiceFindingMetadata> findings = new ArrayList<>();

        return new ServiceProviderMetadata[]{
            new ServiceProviderMetadata() {{
                path            = "";
                serviceType     = IAndroidService.class;
                extra           = "";
                serviceGetter   = ip::getSingleTon;
                initialType     = InitialType.JUST;
                serviceFindings = findings;
                onLoadAction    = (i, c) -> {};
                // Starts counting started activities for isAppInBackgroundNow.
                onStartAction   = (i) -> ((AndroidService) i).onStart();
                // Unloading removes nothing, so listeners added in onStart stay registered.
                onUnloadAction  = (i) -> {};
            }}
        };
    }
}
