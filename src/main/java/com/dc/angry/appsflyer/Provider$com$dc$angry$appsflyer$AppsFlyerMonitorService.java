/*
 * Registers one AppsFlyerMonitorService singleton with the service framework under three entries:
 * IMonitorService and IPluginUniqueService, both tagged "appsflyer", and IAppsFlyer. Each entry
 * builds the service through the same InstanceProvider and reuses one findings list, so all three
 * entries configure the same object. When an entry is loaded, its load action reads the
 * "appsflyer_config" entry as a JSONObject and passes it to onLoad. Its start action then calls
 * onStart, and its unload action does nothing.
 */
package com.dc.angry.appsflyer;

import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.service.external.IAppsFlyer;
import com.dc.angry.api.service.external.IMonitorService;
import com.dc.angry.api.service.external.IPluginUniqueService;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.apt.meta.ServiceFindingMetadata;
import com.dc.angry.base.apt.meta.ServiceProviderMetadata;
import com.dc.angry.base.global.InitialType;
import com.dc.angry.base.global.InstanceProvider;

import java.util.ArrayList;
import java.util.List;

public class Provider$com$dc$angry$appsflyer$AppsFlyerMonitorService implements IGenProvider {
  @Override
  public ServiceProviderMetadata[] init() {
    // A single InstanceProvider backs the entries below, so IMonitorService and
    // IPluginUniqueService with extra "appsflyer", and IAppsFlyer, resolve to the same
    // AppsFlyerMonitorService singleton.
    InstanceProvider<AppsFlyerMonitorService> $$instanceProvider0 = new InstanceProvider<AppsFlyerMonitorService>(AppsFlyerMonitorService::new);
    List<ServiceFindingMetadata> $$findings0 = new ArrayList<>();
    // The entries share this findings list, which injects IAndroidService into mAndroidService of
    // that one instance.
    $$findings0.add(ServiceFindingMetadata.create("", IAndroidService.class, "", $$service0 -> $$en0 -> ((AppsFlyerMonitorService) $$service0).mAndroidService = ((IAndroidService) $$en0)));
    return new ServiceProviderMetadata[] {
      new ServiceProviderMetadata() {
        {
          this.path="";
          this.serviceType=IMonitorService.class;
          this.extra="appsflyer";
          // The method reference is passed rather than an instance, so the object is only created
          // when the framework first asks this getter for it.
          this.serviceGetter = $$instanceProvider0::getSingleTon;
          this.initialType=InitialType.JUST;
          this.serviceFindings = $$findings0;

          // The config object comes from the framework's config manager under the key
          // "appsflyer_config" and is handed to onLoad unchanged.
          this.onLoadAction = ( $$service, $$configManager) -> ((AppsFlyerMonitorService) $$service).onLoad($$configManager.read("appsflyer_config",JSONObject.class));
          this.onStartAction = ( $$service) ->((AppsFlyerMonitorService) $$service).onStart();
          // Unloading has no cleanup step for this service.
          this.onUnloadAction = ( $$service) ->{};
        }
      },
      new ServiceProviderMetadata() {
        {
          this.path="";
          this.serviceType=IPluginUniqueService.class;
          this.extra="appsflyer";
          this.serviceGetter = $$instanceProvider0::getSingleTon;
          this.initialType=InitialType.JUST;
          this.serviceFindings = $$findings0;

          this.onLoadAction = ( $$service, $$configManager) -> ((AppsFlyerMonitorService) $$service).onLoad($$configManager.read("appsflyer_config",JSONObject.class));
          this.onStartAction = ( $$service) ->((AppsFlyerMonitorService) $$service).onStart();
          this.onUnloadAction = ( $$service) ->{};
        }
      },
      new ServiceProviderMetadata() {
        {
          this.path="";
          this.serviceType=IAppsFlyer.class;
          // Unlike the two entries above, this one has an empty extra, so it is registered under
          // IAppsFlyer with no tag.
          this.extra="";
          this.serviceGetter = $$instanceProvider0::getSingleTon;
          this.initialType=InitialType.JUST;
          this.serviceFindings = $$findings0;
          this.onLoadAction = ( $$service, $$configManager) -> ((AppsFlyerMonitorService) $$service).onLoad($$configManager.read("appsflyer_config",JSONObject.class));
          this.onStartAction = ( $$service) ->((AppsFlyerMonitorService) $$service).onStart();
          this.onUnloadAction = ( $$service) ->{};
        }
      }
    };
  }
}
