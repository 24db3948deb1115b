/*
 * Registers EventDaoHelper as the single IEventDaoHelper entry, served from one InstanceProvider.
 * Its one finding injects IAndroidService into the helper's mAndroidService field. Load and unload
 * do nothing, and the start action calls the helper's onStart.
 */
package com.dc.angry.inner.service.helper;

import com.dc.angry.api.service.helper.IEventDaoHelper;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.apt.meta.ServiceFindingMetadata;
import com.dc.angry.base.apt.meta.ServiceProviderMetadata;
import com.dc.angry.base.global.InitialType;
import com.dc.angry.base.global.InstanceProvider;

import java.util.ArrayList;
import java.util.List;

public class Provider$com$dc$angry$inner$service$helper$EventDaoHelper implements IGenProvider {

    @Override
    public ServiceProviderMetadata[] init() {
        InstanceProvider<EventDaoHelper> ip = new InstanceProvider<>(EventDaoHelper::new);
        List<ServiceFindingMetadata> findings = new ArrayList<>();
        // The curried setter stores the found Android service on the helper object it is given.
        findings.add(ServiceFindingMetadata.create("", IAndroidService.class, "", (o) -> (service) -> ((EventDaoHelper) o).mAndroidService = service));

        return new ServiceProviderMetadata[]{
            new ServiceProviderMetadata() {{
                path            = "";
                serviceType     = IEventDaoHelper.class;
                extra           = "";
                serviceGetter   = ip::getSingleTon;
                initialType     = InitialType.JUST;
                serviceFindings = findings;
                // No config is read for this helper.
                onLoadAction    = (i, c) -> {};
                // The database helper is built in onStart, once the Android service is injected.
                onStartAction   = (i) -> ((EventDaoHelper) i).onStart();
                onUnloadAction  = (i) -> {};
            }}
        };
    }
}
