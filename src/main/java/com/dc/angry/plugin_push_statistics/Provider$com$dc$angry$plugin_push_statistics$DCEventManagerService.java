/*
 * Registers DCEventManagerService as the single IDCEventManagerService instance, declares its
 * three injected services and calls its onStart. Load and unload do nothing, since the service
 * reads no configuration.
 */
package com.dc.angry.plugin_push_statistics;

import com.dc.angry.api.service.external.IMonitorService;
import com.dc.angry.api.service.external.INotifyService;
import com.dc.angry.api.service.internal.IDCEventManagerService;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.apt.meta.ServiceFindingMetadata;
import com.dc.angry.base.apt.meta.ServiceProviderMetadata;
import com.dc.angry.base.global.InitialType;
import com.dc.angry.base.global.InstanceProvider;

import java.util.ArrayList;
import java.util.List;

public class Provider$com$dc$angry$plugin_push_statistics$DCEventManagerService implements IGenProvider {

    @Override
    public ServiceProviderMetadata[] init() {
        // getSingleTon on this wrapper returns one shared instance for every lookup.
        InstanceProvider<DCEventManagerService> ip = new InstanceProvider<>(DCEventManagerService::new);
        List<ServiceFindingMetadata> findings = new ArrayList<>();
        findings.add(ServiceFindingMetadata.create("", INotifyService.class, "", (o)-> (service)-> ((DCEventManagerService)o).mNotifyService = service));
        // The extra string tells the two IMonitorService implementations apart, so the dianchu one
        // lands in dcMonitorService and the adjust one in adjustMonitorService, while
        // INotifyService is requested with an empty extra.
        findings.add(ServiceFindingMetadata.create("", IMonitorService.class, "dianchu", (o)-> (service)-> ((DCEventManagerService)o).dcMonitorService = service));
        findings.add(ServiceFindingMetadata.create("", IMonitorService.class, "adjust", (o)-> (service)-> ((DCEventManagerService)o).adjustMonitorService = service));

        return new ServiceProviderMetadata[]{
            new ServiceProviderMetadata() {{
                path            = "";
                serviceType     = IDCEventManagerService.class;
                extra           = "";
                serviceGetter   = ip::getSingleTon;
                initialType     = InitialType.JUST;
                serviceFindings = findings;
                // Left empty because no config section is read; onStart is the only setup step.
                onLoadAction    = (i, c) -> {};
                onStartAction   = (i) -> ((DCEventManagerService)i).onStart();
                onUnloadAction  = (i)-> {};
            }}
        };
    }
}
