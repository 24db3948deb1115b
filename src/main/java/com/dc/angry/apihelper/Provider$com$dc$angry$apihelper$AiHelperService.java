/*
 * Registers AiHelperService with the service framework under three service types: IFAQService,
 * IStaffService, and IPluginUniqueService with extra "aihelper". All three entries share one
 * InstanceProvider and its getSingleTon getter. They also share one findings list, which tells the
 * framework how to inject the four dependencies. Each entry repeats the same hooks: load reads
 * aihelper_config as a JSONObject and passes it to onLoad, start calls onStart, and unload does
 * nothing.
 */
package com.dc.angry.apihelper;

import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.service.external.IDeviceService;
import com.dc.angry.api.service.external.IFAQService;
import com.dc.angry.api.service.external.IPluginUniqueService;
import com.dc.angry.api.service.external.IStaffService;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.api.service.internal.IPackageInnerService;
import com.dc.angry.api.service.internal.IUserService;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.apt.meta.ServiceFindingMetadata;
import com.dc.angry.base.apt.meta.ServiceProviderMetadata;
import com.dc.angry.base.global.InitialType;
import com.dc.angry.base.global.InstanceProvider;

import java.util.ArrayList;
import java.util.List;

public class Provider$com$dc$angry$apihelper$AiHelperService implements IGenProvider {

    @Override
    public ServiceProviderMetadata[] init() {
        // A single provider is shared by all three entries, so they resolve through the same
        // getSingleTon rather than each building its own AiHelperService.
        final InstanceProvider<com.dc.angry.apihelper.AiHelperService> provider = new InstanceProvider<>(com.dc.angry.apihelper.AiHelperService::new);
        List<ServiceFindingMetadata> findings = new ArrayList<>();
        // Each finding is a curried setter that takes the service instance and returns a consumer,
        // which casts the found service and assigns it to the matching @FindService field; path
        // and extra are left empty.
        findings.add(ServiceFindingMetadata.create("",IAndroidService.class,"",obj-> p -> ((com.dc.angry.apihelper.AiHelperService)obj).androidService = (IAndroidService)p));
        findings.add(ServiceFindingMetadata.create("",IUserService.class,"",obj-> p -> ((com.dc.angry.apihelper.AiHelperService)obj).mUserService = (IUserService)p));
        findings.add(ServiceFindingMetadata.create("",IDeviceService.class,"",obj-> p -> ((com.dc.angry.apihelper.AiHelperService)obj).mDeviceService = (IDeviceService)p));
        findings.add(ServiceFindingMetadata.create("",IPackageInnerService.class,"",obj-> p -> ((com.dc.angry.apihelper.AiHelperService)obj).mPackageInnerService = (IPackageInnerService)p));
        return new ServiceProviderMetadata[] {
			new ServiceProviderMetadata<com.dc.angry.apihelper.AiHelperService>() {{
			path="";
			serviceType= IFAQService.class;
			extra = "";
			serviceGetter = provider::getSingleTon;
			initialType = InitialType.JUST;
			serviceFindings = findings;
			// The key read here must match the @ConfigName on onLoad's parameter, or onLoad
			// receives a different config.
			onLoadAction =  (i,g) -> i.onLoad(g.read("aihelper_config",JSONObject.class));
			onStartAction =  i -> i.onStart();
			onUnloadAction =  i ->{};
			}},
			new ServiceProviderMetadata<com.dc.angry.apihelper.AiHelperService>() {{
			path="";
			serviceType= IStaffService.class;
			extra = "";
			serviceGetter = provider::getSingleTon;
			initialType = InitialType.JUST;
			serviceFindings = findings;
			onLoadAction =  (i,g) -> i.onLoad(g.read("aihelper_config",JSONObject.class));
			onStartAction =  i -> i.onStart();
			onUnloadAction =  i ->{};
			}},
			new ServiceProviderMetadata<com.dc.angry.apihelper.AiHelperService>() {{
			path="";
			// The "aihelper" extra matches the annotation on the class and tells this plugin's
			// unique-service registration apart from others of the same type.
			serviceType= IPluginUniqueService.class;
			extra = "aihelper";
			serviceGetter = provider::getSingleTon;
			initialType = InitialType.JUST;
			serviceFindings = findings;
			onLoadAction =  (i,g) -> i.onLoad(g.read("aihelper_config",JSONObject.class));
			onStartAction =  i -> i.onStart();
			// The unload hook is empty, so the OnCreate listener registered in onStart is not
			// removed here.
			onUnloadAction =  i ->{};
			}}
		};
    }
}
