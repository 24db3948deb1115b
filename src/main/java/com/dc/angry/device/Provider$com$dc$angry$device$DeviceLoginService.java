/*
 * Registers `DeviceLoginService` as the `ILoginService` under extra `"device"`. It gives the
 * registry a getter for the instance plus a finding list with one entry per injected field. Each
 * finding pairs a service type and path with a curried setter: the outer lambda takes the target
 * object and the inner lambda stores the found service into the matching field. All load, start
 * and unload hooks are left empty.
 */
package com.dc.angry.device;

import com.dc.angry.api.service.external.IDeviceService;
import com.dc.angry.api.service.external.ILoginService;
import com.dc.angry.api.service.external.INotifyService;
import com.dc.angry.api.service.external.IPackageService;
import com.dc.angry.api.service.helper.ILoginHelper;
import com.dc.angry.api.service.internal.IGatewayInnerService;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.apt.meta.ServiceFindingMetadata;
import com.dc.angry.base.apt.meta.ServiceProviderMetadata;
import com.dc.angry.base.global.InitialType;
import com.dc.angry.base.global.InstanceProvider;

import java.util.ArrayList;
import java.util.List;

public class Provider$com$dc$angry$device$DeviceLoginService implements IGenProvider {
    @Override
    public ServiceProviderMetadata[] init() {
        // Wraps the constructor reference so the registry can create the service through
        // `instanceProvider` instead of calling `new` itself.
        final InstanceProvider instanceProvider = new InstanceProvider(DeviceLoginService::new);
        final List<ServiceFindingMetadata> findings = new ArrayList<>();
        // The outer lambda casts its argument to `DeviceLoginService`, so a finding applied to any
        // other object type fails with a `ClassCastException`.
        findings.add(ServiceFindingMetadata.create(
                "",
                IDeviceService.class,
                "",
                o -> (IDeviceService s) -> ((DeviceLoginService) o).mDeviceService = s));
        // This is the only finding with a non-empty path, `"helper/login"`. Every other finding
        // passes `""` here.
        findings.add(ServiceFindingMetadata.create(
                "helper/login",
                ILoginHelper.class,
                "",
                o -> (ILoginHelper s) -> ((DeviceLoginService) o).mLoginHelper = s));
        findings.add(ServiceFindingMetadata.create(
                "",
                IGatewayInnerService.class,
                "",
                o -> (IGatewayInnerService s) -> ((DeviceLoginService) o).mGatewayEvent = s));
        findings.add(ServiceFindingMetadata.create(
                "",
                IPackageService.class,
                "",
                o -> (IPackageService s) -> ((DeviceLoginService) o).mPackageService = s));
        findings.add(ServiceFindingMetadata.create(
                "",
                INotifyService.class,
                "",
                o -> (INotifyService s) -> ((DeviceLoginService) o).mNotifyService = s));

        // A single-element array, since this class registers exactly one service.
        return new ServiceProviderMetadata[]{
                new ServiceProviderMetadata() {{
                    path = "";
                    serviceType = ILoginService.class;
                    extra = "device";
                    // Service lookups get the instance through `getSingleTon` on the shared
                    // `instanceProvider`, not through a fresh constructor call.
                    serviceGetter = instanceProvider::getSingleTon;
                    initialType = InitialType.JUST;
                    serviceFindings = findings;
                    onLoadAction = (e, c) -> { };
                    onStartAction = (e) -> { };
                    onUnloadAction = (e) -> { };
                }}
        };
    }
}
