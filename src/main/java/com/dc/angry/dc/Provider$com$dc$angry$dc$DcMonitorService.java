/*
 * Registers DcMonitorService with the service framework under two entries, IMonitorService with
 * extra "dianchu" and IDcMonitor, both resolving to the instance from
 * instanceProvider.getSingleTon(). Each entry carries the same four field injections, calls onLoad
 * with the "plugin_monitor_dc" config and then onStart, and does nothing on unload.
 */
package com.dc.angry.dc;

import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.service.external.IDcMonitor;
import com.dc.angry.api.service.external.IGatewayService;
import com.dc.angry.api.service.external.IMonitorService;
import com.dc.angry.api.service.external.IPackageService;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.api.service.internal.IGatewayInnerService;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.apt.meta.ServiceFindingMetadata;
import com.dc.angry.base.apt.meta.ServiceProviderMetadata;
import com.dc.angry.base.global.InitialType;
import com.dc.angry.base.global.InstanceProvider;

import java.util.ArrayList;
import java.util.List;

public class Provider$com$dc$angry$dc$DcMonitorService implements IGenProvider {

    @Override
    public ServiceProviderMetadata[] init() {

        // Both entries' serviceGetter use this one provider, so the two service types share an
        // instance and its state.
        InstanceProvider<DcMonitorService> instanceProvider =
                new InstanceProvider<>(DcMonitorService::new);

        List<ServiceFindingMetadata<DcMonitorService>> findings = new ArrayList<>();

        // Each finding pairs a service type with a setter that writes the found service into the
        // matching @FindService field of DcMonitorService.
        findings.add(ServiceFindingMetadata.create(
                "",
                IAndroidService.class,
                "",
                (meta) -> (value) -> meta.mAndroidService = value
        ));

        findings.add(ServiceFindingMetadata.create(
                "",
                IGatewayService.class,
                "",
                (meta) -> (value) -> meta.mGatewayService = value
        ));

        findings.add(ServiceFindingMetadata.create(
                "",
                IGatewayInnerService.class,
                "",
                (meta) -> (value) -> meta.mInternalNetEvent = value
        ));

        findings.add(ServiceFindingMetadata.create(
                "",
                IPackageService.class,
                "",
                (meta) -> (value) -> meta.mIPackageService = value
        ));

        // Mirrors the first @ServiceProvider annotation: IMonitorService with the "dianchu" extra.
        ServiceProviderMetadata<DcMonitorService> provider = new ServiceProviderMetadata<DcMonitorService>() {
            {
                // 服务输出路径， 例：full.path.serviceName
                this.path = "";

                // 服务类型, 继承关系类型，例：BaseService.class
                this.serviceType = IMonitorService.class;

                // 服务类型, 额外标识
                this.extra = "dianchu";

                // 服务获取方法， 例： () -> DemoService demoService;
                this.serviceGetter = () -> instanceProvider.getSingleTon();

                // 含有需注入字段的服务集合
                this.serviceFindings = findings;

                // 事件-加载
                this.onLoadAction = (server, configManager) -> server.onLoad(configManager.read("plugin_monitor_dc", JSONObject.class));

                // 事件-启动
                this.onStartAction = (server) -> server.onStart();

                // 事件-卸载
                this.onUnloadAction = server -> {};

                this.initialType = InitialType.JUST;

            }
        };

        // The same singleton under IDcMonitor, the name the engine asks for; the dispatcher loads
        // and starts an instance once, however many entries serve it.
        ServiceProviderMetadata<DcMonitorService> dcMonitor = new ServiceProviderMetadata<DcMonitorService>() {
            {
                // Mirrors the second annotation, with an empty extra. It reuses the findings list
                // and the same load and start actions as the first entry, so any change to one
                // should be made to both.
                this.path = "";
                this.serviceType = IDcMonitor.class;
                this.extra = "";
                this.serviceGetter = () -> instanceProvider.getSingleTon();
                this.serviceFindings = findings;
                this.onLoadAction = (server, configManager) -> server.onLoad(configManager.read("plugin_monitor_dc", JSONObject.class));
                this.onStartAction = (server) -> server.onStart();
                this.onUnloadAction = server -> {};
                this.initialType = InitialType.JUST;
            }
        };

        return new ServiceProviderMetadata[]{
                provider,
                dcMonitor
        };
    }

}
