/*
 * Registers NotifyService under INotifyService with an empty path and extra; it needs no config,
 * no injected services and no lifecycle work.
 */
package com.dc.angry.inner.service.external;

import com.dc.angry.api.service.external.INotifyService;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.apt.meta.ServiceFindingMetadata;
import com.dc.angry.base.apt.meta.ServiceProviderMetadata;
import com.dc.angry.base.global.InitialType;
import com.dc.angry.base.global.InstanceProvider;

import java.util.ArrayList;
import java.util.List;

public class Provider$com$dc$angry$inner$service$external$NotifyService implements IGenProvider {

    @Override
    public ServiceProviderMetadata[] init() {
        // The getter goes through getSingleTon here, so registered observers live on whatever
        // instance that call returns.
        InstanceProvider<NotifyService> ip = new InstanceProvider<>(NotifyService::new);
        List<ServiceFindingMetadata> findings = new ArrayList<>();

        return new ServiceProviderMetadata[]{
            new ServiceProviderMetadata() {{
                path            = "";
                serviceType     = INotifyService.class;
                extra           = "";
                serviceGetter   = ip::getSingleTon;
                initialType     = InitialType.JUST;
                serviceFindings = findings;
                // No config is read because NotifyService has no onLoad method.
                onLoadAction    = (i, c) -> {};
                onStartAction   = (i) -> {};
                onUnloadAction  = (i) -> {};
            }}
        };
    }
}
