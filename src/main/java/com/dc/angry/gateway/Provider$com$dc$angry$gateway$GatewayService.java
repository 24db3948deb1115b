/*
 * Tells the dispatcher how to build and wire one GatewayService. It yields two registrations,
 * under IGatewayService and IGatewayInnerService, which share one lazily created instance and one
 * list of five findings, each of which sets one field of the service. Because the dispatcher keeps
 * per-instance metadata by identity, that instance is injected, loaded and started once, through
 * the first entry.
 */
package com.dc.angry.gateway;

import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.service.external.IGatewayService;
import com.dc.angry.api.service.external.INotifyService;
import com.dc.angry.api.service.external.IPackageService;
import com.dc.angry.api.service.internal.IDeviceInnerService;
import com.dc.angry.api.service.internal.IGatewayInnerService;
import com.dc.angry.api.service.internal.IPackageInnerService;
import com.dc.angry.api.service.internal.IPushInnerService;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.apt.meta.ServiceFindingMetadata;
import com.dc.angry.base.apt.meta.ServiceProviderMetadata;
import com.dc.angry.base.global.InitialType;
import com.dc.angry.base.global.InstanceProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Exposes one GatewayService as both IGatewayService and IGatewayInnerService. Both entries share
 * one InstanceProvider and one findings list.
 */
public class Provider$com$dc$angry$gateway$GatewayService implements IGenProvider {

    @Override
    public ServiceProviderMetadata[] init() {

        // A single provider makes both serviceGetter lambdas return the same object; giving each
        // entry its own provider would create two services.
        InstanceProvider<GatewayService> instanceProvider =
                new InstanceProvider<>(GatewayService::new);

        // With an empty path the dispatcher takes each finding's path from the module defines, and
        // looks the service up under an empty extra tag.
        List<ServiceFindingMetadata<GatewayService>> findings = new ArrayList<>();

        // Each finding is a curried setter: given the gateway, it returns a consumer that stores
        // the found service in one field.
        findings.add(ServiceFindingMetadata.create(
                "",
                IDeviceInnerService.class,
                "",
                (meta) -> (value) -> meta.deviceInnerService = value
        ));

        findings.add(ServiceFindingMetadata.create(
                "",
                IPackageInnerService.class,
                "",
                (meta) -> (value) -> meta.mPackageInnerService = value
        ));

        findings.add(ServiceFindingMetadata.create(
                "",
                IPackageService.class,
                "",
                (meta) -> (value) -> meta.mPackageService = value
        ));

        findings.add(ServiceFindingMetadata.create(
                "",
                IPushInnerService.class,
                "",
                (meta) -> (value) -> meta.mPushInnerService = value
        ));

        findings.add(ServiceFindingMetadata.create(
                "",
                INotifyService.class,
                "",
                (meta) -> (value) -> meta.mNotifyService = value
        ));

        ServiceProviderMetadata<GatewayService> gatewayProvider = new ServiceProviderMetadata<GatewayService>() {
            {
                // 服务输出路径， 例：full.path.serviceName
                this.path = "";

                // 服务类型, 继承关系类型，例：BaseService.class
                this.serviceType = IGatewayService.class;

                // 服务类型, 额外标识
                this.extra = "";

                // 服务获取方法， 例： () -> DemoService demoService;
                this.serviceGetter = () -> instanceProvider.getSingleTon();

                // 含有需注入字段的服务集合
                this.serviceFindings = findings;

                // 事件-加载
                this.onLoadAction = (server, configManager) -> server.onLoad(configManager.read("plugin_gateway", JSONObject.class));

                // 事件-启动
                this.onStartAction = (server) -> server.onStart();

                // 事件-卸载
                this.onUnloadAction = server -> {};

                // JUST keeps this entry in registration; CLOSE would make the dispatcher skip it.
                this.initialType = InitialType.JUST;

            }
        };

        // Only the service type differs from the first entry; the dispatcher registers the same
        // object under this type but does not run these lifecycle actions, since the instance
        // already carries the first entry's metadata.
        ServiceProviderMetadata<GatewayService> gatewayInnerProvider = new ServiceProviderMetadata<GatewayService>() {
            {
                this.path = "";
                this.serviceType = IGatewayInnerService.class;
                this.extra = "";
                this.serviceGetter = () -> instanceProvider.getSingleTon();
                this.serviceFindings = findings;
                // Reads the plugin_gateway section of the configuration as a JSONObject and hands
                // it to the service's onLoad.
                this.onLoadAction = (server, configManager) -> server.onLoad(configManager.read("plugin_gateway", JSONObject.class));
                this.onStartAction = (server) -> server.onStart();
                this.onUnloadAction = server -> {};
                this.initialType = InitialType.JUST;
            }
        };

        // Order matters: the dispatcher keeps the lifecycle metadata of whichever entry registers
        // the shared instance first, here gatewayProvider.
        return new ServiceProviderMetadata[]{
                gatewayProvider,
                gatewayInnerProvider
        };
    }

}
