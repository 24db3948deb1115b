/*
 * Describes FacebookService to the dispatcher as six ServiceProviderMetadata entries, one per
 * interface in the class's @ServiceProviders annotation and in the same order. Each entry gets its
 * object through one shared InstanceProvider. Each also shares a list of four findings that assign
 * the class's @FindService fields and carries the same load, start and unload actions. The load
 * action reads facebook_config as a JSONObject and passes it to onLoad, and the start action calls
 * onStart.
 */
package com.dc.angry.facebook;

import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.service.external.ILoginService;
import com.dc.angry.api.service.external.IMonitorService;
import com.dc.angry.api.service.external.INotifyService;
import com.dc.angry.api.service.external.IPluginUniqueService;
import com.dc.angry.api.service.external.IShareService;
import com.dc.angry.api.service.helper.ILoginHelper;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.api.service.internal.IPackageInnerService;
import com.dc.angry.api.service.internal.ISocialService;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.apt.meta.ServiceFindingMetadata;
import com.dc.angry.base.apt.meta.ServiceProviderMetadata;
import com.dc.angry.base.global.InitialType;
import com.dc.angry.base.global.InstanceProvider;
import com.dc.angry.plugin_lsm_facebook.monitor.IFacebookMonitor;

import java.util.ArrayList;
import java.util.List;

/**
 * 服务提供者毕竟提供的元信息
 */
public class Provider$com$dc$angry$facebook$FacebookService implements IGenProvider {
    /**
     * Builds a fresh InstanceProvider, findings list and entry array on every call, so two calls
     * do not share providers.
     */
    @Override
    public ServiceProviderMetadata[] init() {
        // provider::getSingleTon is the getter on every entry, so all six getters go through this
        // one InstanceProvider.
        InstanceProvider<com.dc.angry.facebook.FacebookService> provider = new InstanceProvider<>(FacebookService::new);
        // Each finding's last argument is curried: given the FacebookService object, it returns a
        // setter that stores the found service in the field of that type.
        List<ServiceFindingMetadata> findings = new ArrayList<>();
        findings.add(ServiceFindingMetadata.create("", IPackageInnerService.class, "", object -> value -> ((com.dc.angry.facebook.FacebookService) object).mPackageInnerService = value));
        findings.add(ServiceFindingMetadata.create("", IAndroidService.class, "", object -> value -> ((com.dc.angry.facebook.FacebookService) object).androidService = value));
        // The only finding with a non-empty first argument, "helper/login".
        findings.add(ServiceFindingMetadata.create("helper/login", ILoginHelper.class, "", object -> value -> ((com.dc.angry.facebook.FacebookService) object).mLoginHelper = value));
        findings.add(ServiceFindingMetadata.create("", INotifyService.class, "", object -> value -> ((com.dc.angry.facebook.FacebookService) object).mNotifyService = value));
        // Entries follow the annotation's order and differ only in serviceType and extra.
        return new ServiceProviderMetadata[]{
                new ServiceProviderMetadata() {
                    {
                        // path is the empty string in every entry.
                        path = "";
                        serviceType = ISocialService.class;
                        // Matches the annotation's extra for this interface.
                        extra = "facebook";
                        serviceGetter = provider::getSingleTon;
                        // Every entry uses InitialType.JUST. The findings list is the same object
                        // in all six entries.
                        initialType = InitialType.JUST;
                        serviceFindings = findings;
                        // Reads config under the same name as the @ConfigName on onLoad's
                        // parameter and passes it typed as JSONObject.
                        onLoadAction = (instance, manager) -> ((FacebookService) instance).onLoad(manager.read("facebook_config", JSONObject.class));
                        onStartAction = instance -> ((FacebookService) instance).onStart();
                        // The unload action does nothing; FacebookService declares no unload
                        // method.
                        onUnloadAction = instance -> {};
                    }
                },
                new ServiceProviderMetadata() {
                    {
                        path = "";
                        serviceType = IShareService.class;
                        extra = "facebook";
                        serviceGetter = provider::getSingleTon;
                        initialType = InitialType.JUST;
                        serviceFindings = findings;
                        onLoadAction = (instance, manager) -> ((FacebookService) instance).onLoad(manager.read("facebook_config", JSONObject.class));
                        onStartAction = instance -> ((FacebookService) instance).onStart();
                        onUnloadAction = instance -> {};
                    }
                },
                new ServiceProviderMetadata() {
                    {
                        path = "";
                        serviceType = ILoginService.class;
                        extra = "facebook";
                        serviceGetter = provider::getSingleTon;
                        initialType = InitialType.JUST;
                        serviceFindings = findings;
                        onLoadAction = (instance, manager) -> ((FacebookService) instance).onLoad(manager.read("facebook_config", JSONObject.class));
                        onStartAction = instance -> ((FacebookService) instance).onStart();
                        onUnloadAction = instance -> {};
                    }
                },
                new ServiceProviderMetadata() {
                    {
                        path = "";
                        serviceType = IMonitorService.class;
                        extra = "facebook";
                        serviceGetter = provider::getSingleTon;
                        initialType = InitialType.JUST;
                        serviceFindings = findings;
                        onLoadAction = (instance, manager) -> ((FacebookService) instance).onLoad(manager.read("facebook_config", JSONObject.class));
                        onStartAction = instance -> ((FacebookService) instance).onStart();
                        onUnloadAction = instance -> {};
                    }
                },
                new ServiceProviderMetadata() {
                    {
                        path = "";
                        serviceType = IPluginUniqueService.class;
                        extra = "facebook";
                        serviceGetter = provider::getSingleTon;
                        initialType = InitialType.JUST;
                        serviceFindings = findings;
                        onLoadAction = (instance, manager) -> ((FacebookService) instance).onLoad(manager.read("facebook_config", JSONObject.class));
                        onStartAction = instance -> ((FacebookService) instance).onStart();
                        onUnloadAction = instance -> {};
                    }
                },
                new ServiceProviderMetadata() {
                    {
                        path = "";
                        serviceType = IFacebookMonitor.class;
                        // Here extra is the empty string, since the annotation's IFacebookMonitor
                        // entry sets no extra, so this interface is told apart by type alone.
                        extra = "";
                        serviceGetter = provider::getSingleTon;
                        initialType = InitialType.JUST;
                        serviceFindings = findings;
                        onLoadAction = (instance, manager) -> ((FacebookService) instance).onLoad(manager.read("facebook_config", JSONObject.class));
                        // As in every entry, the start action calls onStart, which registers the
                        // OnCreate and OnActivityResult handlers.
                        onStartAction = instance -> ((FacebookService) instance).onStart();
                        onUnloadAction = instance -> {};
                    }
                }
        };
    }
}
