/*
 * Registers QiyuCustomerService with the service framework under two types, ICustomerService and
 * ICustomerInnerService. Both metadata records draw their instance from the same InstanceProvider
 * via getSingleTon and share one findings list. That list injects IAndroidService, IDeviceService
 * and IPackageInnerService into the instance's package-private fields. Each record's load action
 * reads a Config under the plugin_servant_qiyu_overseas key and passes it to onServiceLoad, and
 * its unload and start actions forward to the matching lifecycle methods.
 */
package com.dc.angry.plugin_servant_qiyu_overseas;

import com.dc.angry.api.service.external.ICustomerService;
import com.dc.angry.api.service.external.IDeviceService;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.api.service.internal.ICustomerInnerService;
import com.dc.angry.api.service.internal.IPackageInnerService;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.apt.meta.ServiceFindingMetadata;
import com.dc.angry.base.apt.meta.ServiceProviderMetadata;
import com.dc.angry.base.global.InitialType;
import com.dc.angry.base.global.InstanceProvider;

import java.util.ArrayList;
import java.util.List;

public class Provider$com$dc$angry$plugin_servant_qiyu_overseas$QiyuCustomerService implements IGenProvider {
    @Override
    public ServiceProviderMetadata[] init() {
        // Shared by both records below, so both service types are served from this one provider.
        InstanceProvider instanceProvider = new InstanceProvider<>(QiyuCustomerService::new);
        List<ServiceFindingMetadata> findings = new ArrayList<>();
        // Each finding pairs a dependency type with a curried setter: given the service object, it
        // returns a function that stores the resolved dependency in the matching field.
        findings.add(ServiceFindingMetadata.create("", IAndroidService.class, "",
                obj -> androidService -> ((QiyuCustomerService) obj).androidService = androidService));
        findings.add(ServiceFindingMetadata.create("", IDeviceService.class, "",
                obj -> deviceService -> ((QiyuCustomerService) obj).deviceService = deviceService));
        findings.add(ServiceFindingMetadata.create("", IPackageInnerService.class, "",
                obj -> packageInnerService -> ((QiyuCustomerService) obj).mPackageInnerService = packageInnerService));
        return new ServiceProviderMetadata[]{new ServiceProviderMetadata() {
            {

                path = "";
                serviceType = ICustomerService.class;
                extra = "";
                serviceGetter = instanceProvider::getSingleTon;

                initialType = InitialType.JUST;
                serviceFindings = findings;

                onLoadAction = (obj, configGetter) -> {
                    QiyuCustomerService serviceObj = (QiyuCustomerService) obj;
                    // Config is built from the section under this key, whose appKey, templateId,
                    // robotId and groupId entries feed the Config constructor.
                    serviceObj.onServiceLoad(configGetter.read("plugin_servant_qiyu_overseas", QiyuCustomerService.Config.class
                    ));

                };

                onUnloadAction = (obj) -> {
                    ((QiyuCustomerService) obj).onServiceUnload();
                };

                onStartAction = (obj) -> {
                    ((QiyuCustomerService) obj).onServiceStart();
                };

            }
        }

                , new ServiceProviderMetadata() {
            {

                // Second record: same getter, findings and actions as the first, differing only in
                // serviceType.
                path = "";
                serviceType = ICustomerInnerService.class;
                extra = "";
                serviceGetter = instanceProvider::getSingleTon;

                initialType = InitialType.JUST;
                // The same findings list object is reused, so a dependency added above applies to
                // both registrations.
                serviceFindings = findings;

                onLoadAction = (obj, configGetter) -> {
                    QiyuCustomerService serviceObj = (QiyuCustomerService) obj;
                    serviceObj.onServiceLoad(configGetter.read("plugin_servant_qiyu_overseas", QiyuCustomerService.Config.class
                    ));

                };

                onUnloadAction = (obj) -> {
                    ((QiyuCustomerService) obj).onServiceUnload();
                };

                onStartAction = (obj) -> {
                    ((QiyuCustomerService) obj).onServiceStart();
                };

            }
        }};
    }
}
