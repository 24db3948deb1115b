/*
 * Pairs one ServiceHolder with a list of (service objects, ServiceProviderMetadata) tuples. Both
 * are created with the group, and the getters return the fields themselves, so callers add to them
 * directly.
 */
package com.dc.angry.dispatcher.service;

import com.dc.angry.base.apt.meta.ServiceProviderMetadata;
import com.dc.angry.base.arch.tuple.Tuple2;

import java.util.ArrayList;
import java.util.List;

public class ServiceGroup {
    private final List<Tuple2<List<Object>, ServiceProviderMetadata>> services = new ArrayList<>();

    private final ServiceHolder serviceManager = new ServiceHolder();

    public ServiceHolder getServiceManager() {
        return serviceManager;
    }

    public List<Tuple2<List<Object>, ServiceProviderMetadata>> getServices() {
        return services;
    }
}
