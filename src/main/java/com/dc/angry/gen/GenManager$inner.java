/*
 * Supplies nineteen provider instances and no service definitions. getServiceDefines returns an
 * empty HashMap, and getServiceProviders builds an array of providers from the inner
 * data.compress, data.crypto, service.helper, service.internal and service.external packages, plus
 * one from plugin_push_statistics. There is no static block, so initializing this class, unlike
 * GenManager$api, makes no ExternalApiMapper calls.
 */
package com.dc.angry.gen;

import com.dc.angry.base.apt.api.IGenManager;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.inner.data.compress.Provider$com$dc$angry$inner$data$compress$GzipCompressHandler;
import com.dc.angry.inner.data.compress.Provider$com$dc$angry$inner$data$compress$NoneCompressHandler;
import com.dc.angry.inner.data.compress.Provider$com$dc$angry$inner$data$compress$ZstdCompressHandler;
import com.dc.angry.inner.data.crypto.Provider$com$dc$angry$inner$data$crypto$EncryptCryptoHandler;
import com.dc.angry.inner.data.crypto.Provider$com$dc$angry$inner$data$crypto$NoneCryptoHandler;
import com.dc.angry.inner.service.external.Provider$com$dc$angry$inner$service$external$DeviceService;
import com.dc.angry.inner.service.external.Provider$com$dc$angry$inner$service$external$NetService;
import com.dc.angry.inner.service.external.Provider$com$dc$angry$inner$service$external$NotifyService;
import com.dc.angry.inner.service.external.Provider$com$dc$angry$inner$service$external$PackageService;
import com.dc.angry.inner.service.helper.Provider$com$dc$angry$inner$service$helper$ErrorMessageHelper;
import com.dc.angry.inner.service.helper.Provider$com$dc$angry$inner$service$helper$EventDaoHelper;
import com.dc.angry.inner.service.helper.Provider$com$dc$angry$inner$service$helper$LoginHelper;
import com.dc.angry.inner.service.helper.Provider$com$dc$angry$inner$service$helper$MigrateDataHelper;
import com.dc.angry.inner.service.helper.Provider$com$dc$angry$inner$service$helper$PayHelper;
import com.dc.angry.inner.service.helper.Provider$com$dc$angry$inner$service$helper$PlatformFuncRegisterHelper;
import com.dc.angry.inner.service.internal.Provider$com$dc$angry$inner$service$internal$AndroidService;
import com.dc.angry.inner.service.internal.Provider$com$dc$angry$inner$service$internal$BackendLogService;
import com.dc.angry.inner.service.internal.Provider$com$dc$angry$inner$service$internal$UserService;
import com.dc.angry.plugin_push_statistics.Provider$com$dc$angry$plugin_push_statistics$DCEventManagerService;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds no fields, and both methods build new objects on each call, so two calls never share a map
 * or a provider instance.
 */
public class GenManager$inner implements IGenManager {
    @Override
    public Map<Type, String> getServiceDefines() {
        // Returns a new mutable empty map rather than a shared constant, so a caller that adds to
        // it changes only its own copy.
        return new HashMap<>();
    }

    @Override
    public IGenProvider[] getServiceProviders() {
        // Each call constructs all nineteen providers again. The array keeps the order listed,
        // which interleaves compress, crypto, helper and service providers rather than grouping
        // them, so a caller that walks the array in sequence meets them in exactly this order.
        // Three providers come from data.compress (None, Gzip, Zstd) and two from data.crypto
        // (None, Encrypt).
        return new IGenProvider[] {
                new Provider$com$dc$angry$inner$data$compress$NoneCompressHandler(),
                new Provider$com$dc$angry$inner$service$helper$EventDaoHelper(),
                new Provider$com$dc$angry$inner$service$external$DeviceService(),
                new Provider$com$dc$angry$inner$service$helper$LoginHelper(),
                new Provider$com$dc$angry$inner$service$internal$BackendLogService(),
                new Provider$com$dc$angry$inner$service$internal$UserService(),
                new Provider$com$dc$angry$inner$data$compress$GzipCompressHandler(),
                new Provider$com$dc$angry$inner$service$external$PackageService(),
                new Provider$com$dc$angry$plugin_push_statistics$DCEventManagerService(),
                new Provider$com$dc$angry$inner$service$internal$AndroidService(),
                new Provider$com$dc$angry$inner$service$helper$MigrateDataHelper(),
                new Provider$com$dc$angry$inner$service$external$NotifyService(),
                new Provider$com$dc$angry$inner$data$compress$ZstdCompressHandler(),
                new Provider$com$dc$angry$inner$service$helper$PayHelper(),
                new Provider$com$dc$angry$inner$service$external$NetService(),
                new Provider$com$dc$angry$inner$service$helper$ErrorMessageHelper(),
                new Provider$com$dc$angry$inner$service$helper$PlatformFuncRegisterHelper(),
                new Provider$com$dc$angry$inner$data$crypto$NoneCryptoHandler(),
                new Provider$com$dc$angry$inner$data$crypto$EncryptCryptoHandler()
        };
    }
}
