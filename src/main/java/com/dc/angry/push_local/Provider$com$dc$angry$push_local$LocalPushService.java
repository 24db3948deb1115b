/*
 * Registers LocalPushService with the service framework. An InstanceProvider creates the service
 * as a singleton on demand. One service-finding entry injects the found IAndroidService into
 * mAndroidService. The metadata binds ILocalPushService to the singleton getter and forwards load,
 * start and unload to the service's lifecycle methods.
 */
package com.dc.angry.push_local;

import com.dc.angry.api.service.external.ILocalPushService;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.apt.meta.ServiceFindingMetadata;
import com.dc.angry.base.apt.meta.ServiceProviderMetadata;
import com.dc.angry.base.global.InitialType;
import com.dc.angry.base.global.InstanceProvider;

import java.util.ArrayList;
import java.util.List;

public class Provider$com$dc$angry$push_local$LocalPushService implements IGenProvider {

    @Override
    public ServiceProviderMetadata[] init() {
        InstanceProvider provider = new InstanceProvider<>(LocalPushService::new);

        // For service finding
        List findings = new ArrayList<>();
        findings.add(ServiceFindingMetadata.create("", IAndroidService.class, "",
                it -> androidService -> ((LocalPushService) it).mAndroidService = androidService));

        return new ServiceProviderMetadata[]{
                new ServiceProviderMetadata() {
                    {
                        path = "";
                        serviceType = ILocalPushService.class;
                        extra = "";
                        serviceGetter = provider::getSingleTon;
                        initialType = InitialType.JUST;
                        serviceFindings = findings;
                        // Reads the config under the empty key as a plain Object, which
                        // onServiceLoad accepts and ignores.
                        onLoadAction = (it, config) -> ((LocalPushService) it).onServiceLoad(config.read("", Object.class));
                        onStartAction = it -> ((LocalPushService) it).onServiceStart();
                        onUnloadAction = it -> ((LocalPushService) it).onServiceUnload();

                    }
                },
        };
    }
}
