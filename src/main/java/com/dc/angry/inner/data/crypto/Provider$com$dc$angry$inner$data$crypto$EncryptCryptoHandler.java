/*
 * Registers EncryptCryptoHandler as an ICryptoHandler under the "net" path with the extra
 * "ENCRYPTION". The handler has no fields to inject, its load, start and unload hooks are empty,
 * and lookups go through one InstanceProvider built on the no-argument constructor.
 */
package com.dc.angry.inner.data.crypto;

import com.dc.angry.api.interfaces.ICryptoHandler;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.apt.meta.ServiceFindingMetadata;
import com.dc.angry.base.apt.meta.ServiceProviderMetadata;
import com.dc.angry.base.global.InitialType;
import com.dc.angry.base.global.InstanceProvider;

import java.util.ArrayList;
import java.util.List;

public class Provider$com$dc$angry$inner$data$crypto$EncryptCryptoHandler implements IGenProvider {

    @Override
    public ServiceProviderMetadata[] init() {

        // Its getSingleTon feeds serviceGetter, so the per-owner key maps the handler keeps live
        // on whatever instance that call returns.
        InstanceProvider<EncryptCryptoHandler> instanceProvider =
                new InstanceProvider<>(EncryptCryptoHandler::new);

        // Empty because EncryptCryptoHandler has no @FindService fields.
        List<ServiceFindingMetadata<EncryptCryptoHandler>> findings = new ArrayList<>();

        // The extra is a MessageProtos.DataHandleType name: NetworkDataProcessor keys its crypto
        // handlers by DataHandleType.valueOf(extra).
        ServiceProviderMetadata<EncryptCryptoHandler> provider = new ServiceProviderMetadata<EncryptCryptoHandler>() {
            {
                // 服务输出路径， 例：full.path.serviceName
                this.path = "net";

                // 服务类型, 继承关系类型，例：BaseService.class
                this.serviceType = ICryptoHandler.class;

                // 服务类型, 额外标识
                this.extra = "ENCRYPTION";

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

                // Same initial type as the other handler registrations.
                this.initialType = InitialType.JUST;

            }
        };

        // A single entry, so the handler is registered only as ICryptoHandler and only under this
        // tag.
        return new ServiceProviderMetadata[]{
                provider
        };
    }

}
