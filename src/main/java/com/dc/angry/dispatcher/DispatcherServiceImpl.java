/*
 * Loads a generated manager class for each configured module, gathers their service defines and
 * providers, then wires the services in fixed phases. onLoad registers every provider not marked
 * CLOSE into a group keyed by path, injects found services into each distinct instance, then runs
 * each instance's load action; onStart runs each start action. Instances are tracked by identity
 * in registration order, so a singleton registered under several types is injected, loaded and
 * started once.
 */
package com.dc.angry.dispatcher;

import com.dc.angry.api.service.manager.IServiceDispatcher;
import com.dc.angry.api.service.manager.IServiceHolder;
import com.dc.angry.base.apt.api.IGenManager;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.apt.meta.ServiceFindingMetadata;
import com.dc.angry.base.apt.meta.ServiceProviderMetadata;
import com.dc.angry.base.arch.tuple.Tuple2;
import com.dc.angry.base.config.IConfigManager;
import com.dc.angry.base.global.InitialType;
import com.dc.angry.dispatcher.service.ServiceGroup;
import com.dc.angry.utils.log.Agl;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 按模块加载 GenManager，注册服务并驱动其生命周期
 */
public class DispatcherServiceImpl implements IServiceDispatcher {

    private static final String GEN_MANAGER_PREFIX = "com.dc.angry.gen.GenManager$";

    /**
     * Groups are created on demand; a path that neither the metadata nor the defines give becomes
     * the empty string.
     */
    private final Map<String, ServiceGroup> mServiceGroups = new ConcurrentHashMap<>();
    /**
     * Maps a service type to the path its module defines for it; used when the metadata leaves the
     * path empty.
     */
    private final Map<Type, String> mServiceDefines = new HashMap<>();
    // An instance registered under several types keeps the metadata of its first registration.
    private final List<Object> mInstances = new ArrayList<>();
    /**
     * Identity keys keep distinct instances apart even when they are equal, and keep one instance
     * shared by several registrations under a single entry.
     */
    private final Map<Object, ServiceProviderMetadata> mInstanceMetadata = new IdentityHashMap<>();

    @Override
    public void onLoad(IConfigManager cm) {
        List<String> modules = new ArrayList<>(cm.moduleSet());
        // The api module is loaded in any case, and first, so its defines and providers come ahead
        // of every other module's.
        if (!modules.contains("api")) {
            modules.add(0, "api");
        }
        List<IGenProvider> providers = new ArrayList<>();
        for (String module : modules) {
            IGenManager manager = loadGenManager(module);
            if (manager != null) {
                // A later module's define for the same type replaces an earlier one.
                mServiceDefines.putAll(manager.getServiceDefines());
                Collections.addAll(providers, manager.getServiceProviders());
            }
        }
        // Every manager is read before any provider runs, so all defines are known when register
        // resolves paths.
        for (IGenProvider provider : providers) {
            for (ServiceProviderMetadata metadata : provider.init()) {
                if (metadata.initialType != InitialType.CLOSE) {
                    register(metadata);
                }
            }
        }
        // Injection for every instance finishes before any load action runs, so a service's onLoad
        // already sees the services found for it.
        for (Object instance : mInstances) {
            for (Object finding : mInstanceMetadata.get(instance).serviceFindings) {
                inject(instance, (ServiceFindingMetadata) finding);
            }
        }
        // Load actions run in registration order, using the metadata of each instance's first
        // registration.
        for (Object instance : mInstances) {
            mInstanceMetadata.get(instance).onLoadAction.call(instance, cm);
        }
    }

    @Override
    public void onStart() {
        for (Object instance : mInstances) {
            mInstanceMetadata.get(instance).onStartAction.call(instance);
        }
    }

    @Override
    public IServiceHolder getServiceMgr(String path) {
        return getServiceGroup(path).getServiceManager();
    }

    @Override
    public <T> T findService(String path, Class<T> type, String extra) {
        ServiceGroup group = mServiceGroups.get(path);
        // An unknown path gives null without creating a group, unlike getServiceMgr.
        return group == null ? null : group.getServiceManager().find(type, extra);
    }

    private IGenManager loadGenManager(String module) {
        try {
            // The class name is the fixed prefix plus the module name, e.g. module api gives
            // GenManager$api; the class needs a no-argument constructor.
            return (IGenManager) Class.forName(GEN_MANAGER_PREFIX + module).getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException e) {
            Agl.d("[DISPATCHER] no GenManager for module: " + module);
            return null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("GenManager of module " + module + " cannot be created", e);
        }
    }

    private void register(ServiceProviderMetadata metadata) {
        // serviceGetter runs once per metadata; entries that share one InstanceProvider get the
        // same object.
        Object instance = metadata.serviceGetter.call();
        String path = metadata.path.isEmpty() ? definedPath(metadata.serviceType) : metadata.path;
        ServiceGroup group = getServiceGroup(path);
        group.getServices().add(new Tuple2<>(Collections.singletonList(instance), metadata));
        group.getServiceManager().register(metadata.serviceType, metadata.extra, instance);
        // Only the first registration of an instance records its metadata, so later entries for
        // the same object add a type to the group but no lifecycle actions.
        if (!mInstanceMetadata.containsKey(instance)) {
            mInstanceMetadata.put(instance, metadata);
            mInstances.add(instance);
        }
    }

    private void inject(Object instance, ServiceFindingMetadata finding) {
        String path = finding.getPath().isEmpty() ? definedPath(finding.getType()) : finding.getPath();
        // A missing group or service leaves the field untouched instead of failing.
        Object service = findService(path, finding.getType(), finding.getExtra());
        if (service != null) {
            finding.inject(instance, service);
        }
    }

    private String definedPath(Type type) {
        String path = mServiceDefines.get(type);
        return path == null ? "" : path;
    }

    private ServiceGroup getServiceGroup(String path) {
        return mServiceGroups.computeIfAbsent(path, key -> new ServiceGroup());
    }
}
