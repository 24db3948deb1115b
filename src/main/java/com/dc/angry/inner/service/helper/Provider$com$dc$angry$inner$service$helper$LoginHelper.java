/*
 * Registers LoginHelper as an ILoginHelper entry under a fixed path, served from one
 * InstanceProvider. The three findings inject the gateway, user and device services into the
 * helper's three @FindService fields. requestUCenter, socialLogin and the device-field reads all
 * depend on those fields. All three lifecycle actions are empty, so injection is the helper's only
 * setup.
 */
package com.dc.angry.inner.service.helper;

import com.dc.angry.api.service.external.IDeviceService;
import com.dc.angry.api.service.external.IGatewayService;
import com.dc.angry.api.service.helper.ILoginHelper;
import com.dc.angry.api.service.internal.IUserService;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.apt.meta.ServiceFindingMetadata;
import com.dc.angry.base.apt.meta.ServiceProviderMetadata;
import com.dc.angry.base.global.InitialType;
import com.dc.angry.base.global.InstanceProvider;

import java.util.ArrayList;
import java.util.List;

public class Provider$com$dc$angry$inner$service$helper$LoginHelper implements IGenProvider {

    @Override
    public ServiceProviderMetadata[] init() {
        InstanceProvider<LoginHelper> ip = new InstanceProvider<>(LoginHelper::new);
        List<ServiceFindingMetadata> findings = new ArrayList<>();
        // One finding per injected field. If a field is added to LoginHelper and has no finding
        // here, it stays null.
        findings.add(ServiceFindingMetadata.create("", IGatewayService.class, "", (o) -> (service) -> ((LoginHelper) o).mGatewayService = service));
        findings.add(ServiceFindingMetadata.create("", IUserService.class, "", (o) -> (service) -> ((LoginHelper) o).mUserService = service));
        findings.add(ServiceFindingMetadata.create("", IDeviceService.class, "", (o) -> (service) -> ((LoginHelper) o).mDeviceService = service));

        return new ServiceProviderMetadata[]{
            new ServiceProviderMetadata() {{
                // The login services look the helper up under this path.
                path            = "helper/login";
                serviceType     = ILoginHelper.class;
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
