/*
 * Registers a singleton CrossServiceImpl as the ICrossService. It injects two services into the
 * instance: an IInvokerInterceptHelper found at path "helper/invoker" into invokeHelper, and
 * IAndroidService into mAndroidService. Loading does nothing, and starting calls onStart, which
 * uses the injected IAndroidService to register the OnDestroy release.
 */
package com.dc.angry.cross;

import com.dc.angry.api.service.helper.IInvokerInterceptHelper;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.api.service.internal.ICrossService;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.apt.meta.ServiceFindingMetadata;
import com.dc.angry.base.apt.meta.ServiceProviderMetadata;
import com.dc.angry.base.global.InitialType;
import com.dc.angry.base.global.InstanceProvider;

import java.util.ArrayList;
import java.util.List;

public class Provider$com$dc$angry$cross$CrossServiceImpl implements IGenProvider {
  @Override
  public ServiceProviderMetadata[] init() {
    InstanceProvider<CrossServiceImpl> $$instanceProvider0 = new InstanceProvider<CrossServiceImpl>(CrossServiceImpl::new);
    List<ServiceFindingMetadata> $$findings0 = new ArrayList<>();
    // The interceptor helper is looked up by path "helper/invoker". _invoke checks invokeHelper
    // for null, so the calls still proceed when it is null.
    $$findings0.add(ServiceFindingMetadata.create("helper/invoker", IInvokerInterceptHelper.class, "", $$service0 -> $$en0 -> ((CrossServiceImpl) $$service0).invokeHelper = ((IInvokerInterceptHelper) $$en0)));
    $$findings0.add(ServiceFindingMetadata.create("", IAndroidService.class, "", $$service0 -> $$en0 -> ((CrossServiceImpl) $$service0).mAndroidService = ((IAndroidService) $$en0)));
    return new ServiceProviderMetadata[] {
      new ServiceProviderMetadata() {
        {
          this.path="";
          this.serviceType=ICrossService.class;
          this.extra="";
          this.serviceGetter = $$instanceProvider0::getSingleTon;
          this.initialType=InitialType.JUST;
          this.serviceFindings = $$findings0;

          // The service reads no configuration at load time.
          this.onLoadAction = ( $$service, $$configManager) -> {};
          // Starting relies on mAndroidService having been set through the findings above.
          this.onStartAction = ( $$service) ->((CrossServiceImpl) $$service).onStart();
          this.onUnloadAction = ( $$service) ->{};
        }
      }
    };
  }
}
