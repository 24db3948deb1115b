/*
 * Registers PayHelper as an IPayHelper entry under the "helper/pay" path, served from one
 * InstanceProvider. Four findings inject the account, gateway and device services and the error
 * message helper; the last goes into the field named mErrMsgHelper. Load and unload do nothing,
 * and the start action calls the helper's onStart.
 */
package com.dc.angry.inner.service.helper;

import com.dc.angry.api.service.external.IAccountService;
import com.dc.angry.api.service.external.IDeviceService;
import com.dc.angry.api.service.external.IGatewayService;
import com.dc.angry.api.service.helper.IErrorMsgHelper;
import com.dc.angry.api.service.helper.IPayHelper;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.apt.meta.ServiceFindingMetadata;
import com.dc.angry.base.apt.meta.ServiceProviderMetadata;
import com.dc.angry.base.global.InitialType;
import com.dc.angry.base.global.InstanceProvider;

import java.util.ArrayList;
import java.util.List;

public class Provider$com$dc$angry$inner$service$helper$PayHelper implements IGenProvider {

    @Override
    public ServiceProviderMetadata[] init() {
        InstanceProvider<PayHelper> ip = new InstanceProvider<>(PayHelper::new);
        List<ServiceFindingMetadata> findings = new ArrayList<>();
        findings.add(ServiceFindingMetadata.create("", IAccountService.class, "", (o) -> (service) -> ((PayHelper) o).mAccountService = service));
        findings.add(ServiceFindingMetadata.create("", IGatewayService.class, "", (o) -> (service) -> ((PayHelper) o).mGatewayService = service));
        findings.add(ServiceFindingMetadata.create("", IDeviceService.class, "", (o) -> (service) -> ((PayHelper) o).mDeviceService = service));
        // The field name here differs from the mErrorMsgHelper used by MigrateDataHelper. Each
        // setter must use its own class's field name.
        findings.add(ServiceFindingMetadata.create("", IErrorMsgHelper.class, "", (o) -> (service) -> ((PayHelper) o).mErrMsgHelper = service));

        return new ServiceProviderMetadata[]{
            new ServiceProviderMetadata() {{
                // GooglePayTask looks the helper up under this path.
                path            = "helper/pay";
                serviceType     = IPayHelper.class;
                extra           = "";
                serviceGetter   = ip::getSingleTon;
                initialType     = InitialType.JUST;
                serviceFindings = findings;
                onLoadAction    = (i, c) -> {};
                onStartAction   = (i) -> ((PayHelper) i).onStart();
                onUnloadAction  = (i) -> {};
            }}
        };
    }
}
