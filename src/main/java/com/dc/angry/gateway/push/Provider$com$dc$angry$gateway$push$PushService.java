/*
 * Builds service metadata that registers one PushService under two interfaces, IPushService and
 * IPushInnerService, and asks for an IGatewayInnerService to be injected into it. Each call to
 * init creates a fresh InstanceProvider, findings list and pair of metadata entries, and returns
 * the entries in that order.
 */
package com.dc.angry.gateway.push;

import com.dc.angry.api.service.external.IPushService;
import com.dc.angry.api.service.internal.IGatewayInnerService;
import com.dc.angry.api.service.internal.IPushInnerService;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.apt.meta.ServiceFindingMetadata;
import com.dc.angry.base.apt.meta.ServiceProviderMetadata;
import com.dc.angry.base.global.InitialType;
import com.dc.angry.base.global.InstanceProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Exposes one PushService as both IPushService and IPushInnerService. Both entries share one
 * InstanceProvider and one findings list.
 */
public class Provider$com$dc$angry$gateway$push$PushService implements IGenProvider {

    @Override
    public ServiceProviderMetadata[] init() {

        // Both entries below get their service through getSingleTon on this one provider, which is
        // built from PushService's no-argument constructor.
        InstanceProvider<PushService> instanceProvider =
                new InstanceProvider<>(PushService::new);

        List<ServiceFindingMetadata<PushService>> findings = new ArrayList<>();

        // The curried lambda takes the PushService being set up and returns a setter that stores
        // the found IGatewayInnerService in its package-private mGatewayInnerService field; empty
        // path and extra strings are passed for the lookup.
        findings.add(ServiceFindingMetadata.create(
                "",
                IGatewayInnerService.class,
                "",
                (meta) -> (value) -> meta.mGatewayInnerService = value
        ));

        // Anonymous subclass whose instance initializer fills the inherited metadata fields; the
        // load, start and unload actions do nothing.
        ServiceProviderMetadata<PushService> pushProvider = new ServiceProviderMetadata<PushService>() {
            {
                // 服务输出路径， 例：full.path.serviceName
                this.path = "";

                // 服务类型, 继承关系类型，例：BaseService.class
                this.serviceType = IPushService.class;

                // 服务类型, 额外标识
                this.extra = "";

                // 服务获取方法， 例： () -> DemoService demoService;
                this.serviceGetter = () -> instanceProvider.getSingleTon();

                // 含有需注入字段的服务集合
                this.serviceFindings = findings;

                // 事件-加载
                this.onLoadAction = (server, configManager) -> {};

                // 事件-启动
                this.onStartAction = (server) -> {};

                // 事件-卸载
                this.onUnloadAction = server -> {};

                this.initialType = InitialType.JUST;

            }
        };

        // Identical to pushProvider except for serviceType; keeping the two in step keeps both
        // interfaces resolving to the same object.
        ServiceProviderMetadata<PushService> pushInnerProvider = new ServiceProviderMetadata<PushService>() {
            {
                this.path = "";
                this.serviceType = IPushInnerService.class;
                this.extra = "";
                this.serviceGetter = () -> instanceProvider.getSingleTon();
                this.serviceFindings = findings;
                this.onLoadAction = (server, configManager) -> {};
                this.onStartAction = (server) -> {};
                this.onUnloadAction = server -> {};
                this.initialType = InitialType.JUST;
            }
        };

        return new ServiceProviderMetadata[]{
                pushProvider,
                pushInnerProvider
        };
    }

}
