/*
 * Builds the registration metadata for GooglePayService as the IPayService with the extra key
 * "google". Its instance comes from an InstanceProvider built on the class constructor. The
 * injection list sets the four @FindService fields by casting the found services, and IGoogle is
 * looked up at path "google". The load, start and unload actions call onLoad with the
 * "plugin_pay_google" config, then onStart and onUnload.
 */
package com.dc.angry.google_pay;

import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.service.external.IPayService;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.api.service.internal.IGatewayInnerService;
import com.dc.angry.api.service.internal.IUserService;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.apt.meta.ServiceFindingMetadata;
import com.dc.angry.base.apt.meta.ServiceProviderMetadata;
import com.dc.angry.base.global.InitialType;
import com.dc.angry.base.global.InstanceProvider;

import java.util.ArrayList;
import java.util.List;

public class Provider$com$dc$angry$google_pay$GooglePayService implements IGenProvider {

    @Override
    public ServiceProviderMetadata[] init() {

        // The factory GooglePayService::new is handed to a raw InstanceProvider whose getSingleTon
        // becomes the service getter.
        InstanceProvider           instanceProvider  = new InstanceProvider<>(GooglePayService::new);
        List<ServiceFindingMetadata> tempServiceFindingMetadataList = new ArrayList<>();
        // This is the only lookup with a path, "google", which matches IGoogle's @ServiceDefine
        // path.
        tempServiceFindingMetadataList.add(ServiceFindingMetadata.create("google", IGoogle.class, "", (target) -> {
            return (google) -> ((GooglePayService)target).google = (IGoogle)google;
        }));
        tempServiceFindingMetadataList.add(ServiceFindingMetadata.create("", IAndroidService.class, "", (target) -> {
            return (androidService) -> ((GooglePayService)target).androidService = (IAndroidService)androidService;
        }));
        tempServiceFindingMetadataList.add(ServiceFindingMetadata.create("", IGatewayInnerService.class, "", (target) -> {
            return (mInternalNetEvent) -> ((GooglePayService)target).mInternalNetEvent = (IGatewayInnerService)mInternalNetEvent;
        }));
        tempServiceFindingMetadataList.add(ServiceFindingMetadata.create("", IUserService.class, "", (target) -> {
            return (mUserService) -> ((GooglePayService)target).mUserService = (IUserService)mUserService;
        }));

        final List<ServiceFindingMetadata>       serviceFindingMetadataList = tempServiceFindingMetadataList;

        return new ServiceProviderMetadata[] {
                new ServiceProviderMetadata() {{

                    this.path = "";
                    this.serviceType = IPayService.class;
                    this.extra       = "google";
                    this.serviceGetter = instanceProvider::getSingleTon;
                    // Double-brace initialisation: an anonymous subclass whose instance
                    // initialiser fills in the inherited metadata fields.
                    this.initialType = InitialType.JUST;
                    this.serviceFindings = serviceFindingMetadataList;

                    // The config name matches the @ConfigName on GooglePayService.onLoad, and the
                    // stored JSON is read as a JSONObject.
                    this.onLoadAction   = (target, configManager) -> ((GooglePayService)target).onLoad(configManager.read("plugin_pay_google", JSONObject.class));
                    this.onStartAction  = (target) -> ((GooglePayService)target).onStart();
                    // The unload action calls onUnload, which removes the activity-result callback
                    // registered in onStart.
                    this.onUnloadAction = (target) -> ((GooglePayService)target).onUnload();

                }}
        };

    }
}
