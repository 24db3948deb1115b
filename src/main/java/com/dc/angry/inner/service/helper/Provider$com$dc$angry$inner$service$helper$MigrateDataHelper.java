/*
 * Registers MigrateDataHelper as the single IMigrateDataHelper entry, served from one
 * InstanceProvider, with six injected dependencies. Three of them come from sibling helper
 * entries: the error message helper, the event DAO helper and the login helper. The login helper
 * is found by the "helper/login" path that its provider registers. All lifecycle actions are
 * empty, so the helper does no setup beyond injection.
 */
package com.dc.angry.inner.service.helper;

import com.dc.angry.api.service.external.IDeviceService;
import com.dc.angry.api.service.external.IMonitorService;
import com.dc.angry.api.service.helper.IErrorMsgHelper;
import com.dc.angry.api.service.helper.IEventDaoHelper;
import com.dc.angry.api.service.helper.ILoginHelper;
import com.dc.angry.api.service.helper.IMigrateDataHelper;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.apt.meta.ServiceFindingMetadata;
import com.dc.angry.base.apt.meta.ServiceProviderMetadata;
import com.dc.angry.base.global.InitialType;
import com.dc.angry.base.global.InstanceProvider;

import java.util.ArrayList;
import java.util.List;

public class Provider$com$dc$angry$inner$service$helper$MigrateDataHelper implements IGenProvider {

    @Override
    public ServiceProviderMetadata[] init() {
        InstanceProvider<MigrateDataHelper> ip = new InstanceProvider<>(MigrateDataHelper::new);
        List<ServiceFindingMetadata> findings = new ArrayList<>();
        findings.add(ServiceFindingMetadata.create("", IAndroidService.class, "", (o) -> (service) -> ((MigrateDataHelper) o).mAndroidService = service));
        findings.add(ServiceFindingMetadata.create("", IErrorMsgHelper.class, "", (o) -> (service) -> ((MigrateDataHelper) o).mErrorMsgHelper = service));
        // This lookup passes a non-empty extra qualifier, unlike the others, so it selects a
        // specific IMonitorService entry.
        findings.add(ServiceFindingMetadata.create("", IMonitorService.class, "dianchu", (o) -> (service) -> ((MigrateDataHelper) o).mMonitorService = service));
        findings.add(ServiceFindingMetadata.create("", IDeviceService.class, "", (o) -> (service) -> ((MigrateDataHelper) o).mDeviceService = service));
        // The path must match the one in the LoginHelper provider, or this lookup will not find
        // that entry.
        findings.add(ServiceFindingMetadata.create("helper/login", ILoginHelper.class, "", (o) -> (service) -> ((MigrateDataHelper) o).mLoginHelper = service));
        findings.add(ServiceFindingMetadata.create("", IEventDaoHelper.class, "", (o) -> (service) -> ((MigrateDataHelper) o).mEventDaoHelper = service));

        return new ServiceProviderMetadata[]{
            new ServiceProviderMetadata() {{
                path            = "";
                serviceType     = IMigrateDataHelper.class;
                extra           = "";
                serviceGetter   = ip::getSingleTon;
                initialType     = InitialType.JUST;
                serviceFindings = findings;
                onLoadAction    = (i, c) -> {};
                onStartAction   = (i) -> {};
                onUnloadAction  = (i) -> {};
            }}
        };
    }
}
