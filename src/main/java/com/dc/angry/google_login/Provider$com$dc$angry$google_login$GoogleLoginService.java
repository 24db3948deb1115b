/*
 * Builds the registration metadata for GoogleLoginService: one entry under ISocialService and one
 * under ILoginService, both with the extra key "google". Both entries take their instance from the
 * same InstanceProvider's getSingleTon, and both share one list of injection setters for the three
 * @FindService fields. Each entry also carries the same load action, which reads
 * "google_login_config", and the same start action.
 */
package com.dc.angry.google_login;

import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.service.external.ILoginService;
import com.dc.angry.api.service.external.INotifyService;
import com.dc.angry.api.service.helper.ILoginHelper;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.api.service.internal.ISocialService;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.apt.meta.ServiceFindingMetadata;
import com.dc.angry.base.apt.meta.ServiceProviderMetadata;
import com.dc.angry.base.global.InitialType;
import com.dc.angry.base.global.InstanceProvider;

import java.util.ArrayList;
import java.util.List;

public class Provider$com$dc$angry$google_login$GoogleLoginService implements IGenProvider {

    @Override
    public ServiceProviderMetadata[] init() {

        // The factory GoogleLoginService::new is handed to a raw InstanceProvider that both
        // entries below read from.
        InstanceProvider           instanceProvider  = new InstanceProvider<>(GoogleLoginService::new);
        List<ServiceFindingMetadata> tempServiceFindingMetadataList = new ArrayList<>();
        // Each finding gives a lookup path, a service type and an extra, plus a function that maps
        // a target to a setter that casts the found service and assigns it to the matching field.
        tempServiceFindingMetadataList.add(ServiceFindingMetadata.create("", IAndroidService.class, "", (target) -> {
            return (androidService) -> ((GoogleLoginService)target).androidService = (IAndroidService)androidService;
        }));
        // Only the ILoginHelper lookup uses a non-empty path, "helper/login"; the other two use
        // the path "".
        tempServiceFindingMetadataList.add(ServiceFindingMetadata.create("helper/login", ILoginHelper.class, "", (target) -> {
            return (mLoginHelper) -> ((GoogleLoginService)target).mLoginHelper = (ILoginHelper)mLoginHelper;
        }));
        tempServiceFindingMetadataList.add(ServiceFindingMetadata.create("", INotifyService.class, "", (target) -> {
            return (mNotifyService) -> ((GoogleLoginService)target).mNotifyService = (INotifyService)mNotifyService;
        }));

        // The same list object is placed in both entries, so both describe identical injections.
        final List<ServiceFindingMetadata>       serviceFindingMetadataList = tempServiceFindingMetadataList;

        return new ServiceProviderMetadata[] {
                new ServiceProviderMetadata() {{

                    this.path = "";
                    this.serviceType = ISocialService.class;
                    this.extra       = "google";
                    this.serviceGetter = instanceProvider::getSingleTon;
                    this.initialType = InitialType.JUST;
                    this.serviceFindings = serviceFindingMetadataList;

                    // The config name matches the @ConfigName on onLoad, and the stored JSON is
                    // read as a JSONObject.
                    this.onLoadAction   = (target, configManager) -> ((GoogleLoginService)target).onLoad(configManager.read("google_login_config", JSONObject.class));
                    this.onStartAction  = (target) -> ((GoogleLoginService)target).onStart();
                    // GoogleLoginService has no unload step, so this action does nothing.
                    this.onUnloadAction = (target) -> {};

                }},
                new ServiceProviderMetadata() {{

                    // Identical to the first entry except that the service type is ILoginService.
                    this.path = "";
                    this.serviceType = ILoginService.class;
                    this.extra       = "google";
                    this.serviceGetter = instanceProvider::getSingleTon;
                    this.initialType = InitialType.JUST;
                    this.serviceFindings = serviceFindingMetadataList;

                    this.onLoadAction   = (target, configManager) -> ((GoogleLoginService)target).onLoad(configManager.read("google_login_config", JSONObject.class));
                    this.onStartAction  = (target) -> ((GoogleLoginService)target).onStart();
                    this.onUnloadAction = (target) -> {};

                }}
        };

    }
}
