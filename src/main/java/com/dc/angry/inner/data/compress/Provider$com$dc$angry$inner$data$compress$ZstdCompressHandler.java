/*
 * Registers ZstdCompressHandler as an ICompressHandler under the "net" path with the extra "ZSTD",
 * the same tag its annotation declares. The findings list stays empty, and the load, start and
 * unload hooks take no action.
 */
package com.dc.angry.inner.data.compress;

import com.dc.angry.api.interfaces.ICompressHandler;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.apt.meta.ServiceFindingMetadata;
import com.dc.angry.base.apt.meta.ServiceProviderMetadata;
import com.dc.angry.base.global.InitialType;
import com.dc.angry.base.global.InstanceProvider;

import java.util.ArrayList;
import java.util.List;

public class Provider$com$dc$angry$inner$data$compress$ZstdCompressHandler implements IGenProvider {
  @Override
  public ServiceProviderMetadata[] init() {
    // The getter is bound to getSingleTon on this provider, which uses the handler's no-argument
    // constructor.
    InstanceProvider<ZstdCompressHandler> $$instanceProvider0 = new InstanceProvider<ZstdCompressHandler>(ZstdCompressHandler::new);
    List<ServiceFindingMetadata> $$findings0 = new ArrayList<>();
    return new ServiceProviderMetadata[] {
      new ServiceProviderMetadata() {
        {
          this.path="net";
          this.serviceType=ICompressHandler.class;
          // Lookups that ask for "ZSTD" land here rather than on the GZIP or NONE_COMPRESS
          // entries.
          this.extra="ZSTD";
          this.serviceGetter = $$instanceProvider0::getSingleTon;
          this.initialType=InitialType.JUST;
          this.serviceFindings = $$findings0;
          this.onLoadAction = ( $$service, $$configManager) -> {};
          this.onStartAction = ( $$service) ->{};
          this.onUnloadAction = ( $$service) ->{};
        }
      }
    };
  }
}
