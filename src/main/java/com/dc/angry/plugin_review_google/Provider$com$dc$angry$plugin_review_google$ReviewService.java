/*
 * Describes GoogleReviewService to the service framework as the provider of IReviewService. init
 * builds one metadata record whose getter reads a shared instance from an InstanceProvider through
 * getSingleTon. Its single finding injects the resolved IAndroidService into the instance's
 * androidService field. Its load, unload and start actions cast the instance and forward to its
 * lifecycle methods.
 */
package com.dc.angry.plugin_review_google;

import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.apt.meta.ServiceFindingMetadata;
import com.dc.angry.base.apt.meta.ServiceProviderMetadata;
import com.dc.angry.base.global.InitialType;
import com.dc.angry.base.global.InstanceProvider;

import java.util.ArrayList;
import java.util.List;

public class Provider$com$dc$angry$plugin_review_google$ReviewService implements IGenProvider {
    @Override
    public ServiceProviderMetadata[] init() {
        InstanceProvider instanceProvider = new InstanceProvider<>(GoogleReviewService::new);
        List<ServiceFindingMetadata> findings = new ArrayList<>();
        findings.add(ServiceFindingMetadata.create("", IAndroidService.class, "",
                obj -> androidService -> ((GoogleReviewService) obj).androidService = androidService));
        return new ServiceProviderMetadata[]{new ServiceProviderMetadata() {
            {

                path = "";
                serviceType = IReviewService.class;
                extra = "";
                serviceGetter = instanceProvider::getSingleTon;

                initialType = InitialType.JUST;
                serviceFindings = findings;

                onLoadAction = (obj, configGetter) -> {
                    GoogleReviewService serviceObj = (GoogleReviewService) obj;
                    // Config is read under an empty key as a plain Object, and
                    // GoogleReviewService.onServiceLoad does nothing with it.
                    serviceObj.onServiceLoad(configGetter.read("", Object.class
                    ));

                };

                onUnloadAction = (obj) -> {
                    ((GoogleReviewService) obj).onServiceUnload();
                };

                onStartAction = (obj) -> {
                    ((GoogleReviewService) obj).onServiceStart();
                };

            }
        }};
    }
}
