/*
 * Registers BackendLogService as the IBackendLogService implementation. init returns one metadata
 * entry whose getter pulls the instance from an InstanceProvider built on the no-arg constructor.
 * It also adds one finding, which writes a resolved IGatewayInnerService into the instance's
 * mGatewayInnerService field. The load and unload hooks do nothing, and the start hook calls
 * onStart on the instance.
 */
package com.dc.angry.inner.service.internal;

import com.dc.angry.api.service.internal.IBackendLogService;
import com.dc.angry.api.service.internal.IGatewayInnerService;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.apt.meta.ServiceFindingMetadata;
import com.dc.angry.base.apt.meta.ServiceProviderMetadata;
import com.dc.angry.base.global.InitialType;
import com.dc.angry.base.global.InstanceProvider;

import java.util.ArrayList;
import java.util.List;

public class Provider$com$dc$angry$inner$service$internal$BackendLogService implements IGenProvider {
  @Override
  public ServiceProviderMetadata[] init() {
    InstanceProvider<BackendLogService> $$instanceProvider0 = new InstanceProvider<BackendLogService>(BackendLogService::new);
    List<ServiceFindingMetadata> $$findings0 = new ArrayList<>();
    // The list and lambda parameters are untyped here, so the casts are what tie this finding to
    // BackendLogService and IGatewayInnerService; a value of another type would fail with
    // ClassCastException.
    $$findings0.add(ServiceFindingMetadata.create("", IGatewayInnerService.class, "", $$service0 -> $$en0 -> ((BackendLogService) $$service0).mGatewayInnerService = ((IGatewayInnerService) $$en0)));
    return new ServiceProviderMetadata[] {
      new ServiceProviderMetadata() {
        {
          this.path="";
          this.serviceType=IBackendLogService.class;
          this.extra="";
          this.serviceGetter = $$instanceProvider0::getSingleTon;
          this.initialType=InitialType.JUST;
          this.serviceFindings = $$findings0;
          this.onLoadAction = ( $$service, $$configManager) -> {};
          this.onStartAction = ( $$service) ->((BackendLogService) $$service).onStart();
          this.onUnloadAction = ( $$service) ->{};
        }
      }
    };
  }
}
