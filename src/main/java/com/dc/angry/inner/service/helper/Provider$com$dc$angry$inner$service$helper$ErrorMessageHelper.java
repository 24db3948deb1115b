/*
 * Registers ErrorMessageHelper as the single IErrorMsgHelper entry, served from one
 * InstanceProvider. Its one finding injects IPackageInnerService into the helper's
 * mPackageInnerService field. Load and unload do nothing, so the helper's only setup is the
 * onStart call in the start action.
 */
package com.dc.angry.inner.service.helper;

import com.dc.angry.api.service.helper.IErrorMsgHelper;
import com.dc.angry.api.service.internal.IPackageInnerService;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.apt.meta.ServiceFindingMetadata;
import com.dc.angry.base.apt.meta.ServiceProviderMetadata;
import com.dc.angry.base.global.InitialType;
import com.dc.angry.base.global.InstanceProvider;

import java.util.ArrayList;
import java.util.List;

public class Provider$com$dc$angry$inner$service$helper$ErrorMessageHelper implements IGenProvider {

    @Override
    public ServiceProviderMetadata[] init() {
        InstanceProvider<ErrorMessageHelper> ip = new InstanceProvider<>(ErrorMessageHelper::new);
        List<ServiceFindingMetadata> findings = new ArrayList<>();
        // The curried setter stores the found package inner service on the helper object it is
        // given.
        findings.add(ServiceFindingMetadata.create("", IPackageInnerService.class, "", (o) -> (service) -> ((ErrorMessageHelper) o).mPackageInnerService = service));

        return new ServiceProviderMetadata[]{
            new ServiceProviderMetadata() {{
                path            = "";
                serviceType     = IErrorMsgHelper.class;
                extra           = "";
                serviceGetter   = ip::getSingleTon;
                initialType     = InitialType.JUST;
                serviceFindings = findings;
                // Nothing is read from config at load time.
                onLoadAction    = (i, c) -> {};
                // Loads the engine language's messages, so the package service must be injected.
                onStartAction   = (i) -> ((ErrorMessageHelper) i).onStart();
                onUnloadAction  = (i) -> {};
            }}
        };
    }
}
