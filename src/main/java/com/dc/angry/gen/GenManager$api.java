/*
 * Describes a set of service interfaces in two ways for whatever consumes IGenManager: a static
 * block hands ExternalApiMapper fifty-five string names, each paired with an interface class, and
 * getServiceDefines returns a map from five interface types to path-like strings. The static block
 * runs once, when the JVM initializes the class, so those name pairs have been passed before
 * either instance method can run. The class contributes no provider instances of its own, because
 * its provider array is empty.
 */
package com.dc.angry.gen;

import com.dc.angry.api.interfaces.ICompressHandler;
import com.dc.angry.api.service.external.IAccountService;
import com.dc.angry.api.service.external.IAdManagerService;
import com.dc.angry.api.service.external.IAdService;
import com.dc.angry.api.service.external.IAdjustMonitor;
import com.dc.angry.api.service.external.IAppsFlyer;
import com.dc.angry.api.service.external.IAuthenticateService;
import com.dc.angry.api.service.external.IBigDataMonitorService;
import com.dc.angry.api.service.external.IChannelService;
import com.dc.angry.api.service.external.ICloudStorageService;
import com.dc.angry.api.service.external.ICrashService;
import com.dc.angry.api.service.external.ICustomerService;
import com.dc.angry.api.service.external.IDCShareService;
import com.dc.angry.api.service.external.IDcMonitor;
import com.dc.angry.api.service.external.IDeepLinkService;
import com.dc.angry.api.service.external.IDevicePushService;
import com.dc.angry.api.service.external.IDeviceService;
import com.dc.angry.api.service.external.IDouYinMonitor;
import com.dc.angry.api.service.external.IEngineLogService;
import com.dc.angry.api.service.external.IEventService;
import com.dc.angry.api.service.external.IFirebase;
import com.dc.angry.api.service.external.IGameGatewayService;
import com.dc.angry.api.service.external.IGatewayService;
import com.dc.angry.api.service.external.IHuaweiMonitor;
import com.dc.angry.api.service.external.IInPut;
import com.dc.angry.api.service.external.IKuaishouMonitor;
import com.dc.angry.api.service.external.ILocalPushService;
import com.dc.angry.api.service.external.ILoginService;
import com.dc.angry.api.service.external.IMsaMdidService;
import com.dc.angry.api.service.external.INetService;
import com.dc.angry.api.service.external.INetworkDiagnosisService;
import com.dc.angry.api.service.external.INotifyService;
import com.dc.angry.api.service.external.IOppoExtraService;
import com.dc.angry.api.service.external.IPackageService;
import com.dc.angry.api.service.external.IPayService;
import com.dc.angry.api.service.external.IPermissionManageService;
import com.dc.angry.api.service.external.IPluginUniqueService;
import com.dc.angry.api.service.external.IProtocolService;
import com.dc.angry.api.service.external.IPushService;
import com.dc.angry.api.service.external.IRangersMonitor;
import com.dc.angry.api.service.external.ISensitiveWordService;
import com.dc.angry.api.service.external.IShareService;
import com.dc.angry.api.service.external.ISocialLoginService;
import com.dc.angry.api.service.external.ISplashService;
import com.dc.angry.api.service.external.ITencentMobileDataNexusService;
import com.dc.angry.api.service.external.ITrackingIO;
import com.dc.angry.api.service.external.ITranslateService;
import com.dc.angry.api.service.external.IUpdateService;
import com.dc.angry.api.service.external.IUtilityService;
import com.dc.angry.api.service.external.IWYDataMigrateService;
import com.dc.angry.api.service.external.IWebViewService;
import com.dc.angry.api.service.external.IWwise;
import com.dc.angry.api.service.external.IYouMe;
import com.dc.angry.api.service.helper.IInvokerInterceptHelper;
import com.dc.angry.api.service.helper.ILoginHelper;
import com.dc.angry.api.service.helper.IPayHelper;
import com.dc.angry.api.service.internal.IDeleteAccountService;
import com.dc.angry.api.service.internal.ILogService;
import com.dc.angry.api.service.internal.IPluginService;
import com.dc.angry.api.service.internal.ISocialPayService;
import com.dc.angry.base.apt.api.IGenManager;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.global.ExternalApiMapper;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Has no fields, so every instance behaves alike. Only the class-level static block has an effect
 * beyond the values the methods return.
 */
public class GenManager$api implements IGenManager {
    static {
        ExternalApiMapper.map("EventService", IEventService.class);
        ExternalApiMapper.map("NetService", INetService.class);
        ExternalApiMapper.map("NetworkDiagnosisService", INetworkDiagnosisService.class);
        ExternalApiMapper.map("AppsFlyer", IAppsFlyer.class);
        ExternalApiMapper.map("RangersMonitor", IRangersMonitor.class);
        ExternalApiMapper.map("TrackingIO", ITrackingIO.class);
        ExternalApiMapper.map("CustomerService", ICustomerService.class);
        ExternalApiMapper.map("DCShareService", IDCShareService.class);
        ExternalApiMapper.map("LocalPushService", ILocalPushService.class);
        ExternalApiMapper.map("ShareService", IShareService.class);
        ExternalApiMapper.map("UpdateService", IUpdateService.class);
        ExternalApiMapper.map("WebViewService", IWebViewService.class);
        ExternalApiMapper.map("AdjustMonitor", IAdjustMonitor.class);
        ExternalApiMapper.map("SplashService", ISplashService.class);
        ExternalApiMapper.map("DevicePushService", IDevicePushService.class);
        ExternalApiMapper.map("BigDataMonitorService", IBigDataMonitorService.class);
        ExternalApiMapper.map("PackageService", IPackageService.class);
        ExternalApiMapper.map("CrashService", ICrashService.class);
        // DeleteAccountService, SocialPayService and LogService pair names with interfaces
        // imported from api.service.internal rather than api.service.external, so the names passed
        // here are not limited to the external package.
        ExternalApiMapper.map("DeleteAccountService", IDeleteAccountService.class);
        ExternalApiMapper.map("GatewayService", IGatewayService.class);
        ExternalApiMapper.map("AdManagerService", IAdManagerService.class);
        ExternalApiMapper.map("NotifyService", INotifyService.class);
        ExternalApiMapper.map("ChannelService", IChannelService.class);
        ExternalApiMapper.map("CloudStorageService", ICloudStorageService.class);
        ExternalApiMapper.map("EngineLogService", IEngineLogService.class);
        ExternalApiMapper.map("DeviceService", IDeviceService.class);
        ExternalApiMapper.map("PermissionManageService", IPermissionManageService.class);
        ExternalApiMapper.map("UtilityService", IUtilityService.class);
        ExternalApiMapper.map("AccountService", IAccountService.class);
        ExternalApiMapper.map("PayService", IPayService.class);
        ExternalApiMapper.map("SensitiveWordService", ISensitiveWordService.class);
        ExternalApiMapper.map("TranslateService", ITranslateService.class);
        ExternalApiMapper.map("ProtocolService", IProtocolService.class);
        ExternalApiMapper.map("KuaishouMonitor", IKuaishouMonitor.class);
        ExternalApiMapper.map("GameGatewayService", IGameGatewayService.class);
        ExternalApiMapper.map("LoginService", ILoginService.class);
        ExternalApiMapper.map("WYDataMigrateService", IWYDataMigrateService.class);
        ExternalApiMapper.map("YouMe", IYouMe.class);
        ExternalApiMapper.map("DeepLinkService", IDeepLinkService.class);
        ExternalApiMapper.map("Firebase", IFirebase.class);
        ExternalApiMapper.map("InPut", IInPut.class);
        ExternalApiMapper.map("SocialPayService", ISocialPayService.class);
        ExternalApiMapper.map("TencentMobileDataNexusService", ITencentMobileDataNexusService.class);
        ExternalApiMapper.map("DouYinMonitor", IDouYinMonitor.class);
        ExternalApiMapper.map("OppoExtraService", IOppoExtraService.class);
        ExternalApiMapper.map("AdService", IAdService.class);
        ExternalApiMapper.map("AuthenticateService", IAuthenticateService.class);
        ExternalApiMapper.map("SocialLoginService", ISocialLoginService.class);
        ExternalApiMapper.map("DcMonitor", IDcMonitor.class);
        ExternalApiMapper.map("PushService", IPushService.class);
        ExternalApiMapper.map("HuaweiMonitor", IHuaweiMonitor.class);
        ExternalApiMapper.map("LogService", ILogService.class);
        ExternalApiMapper.map("Wwise", IWwise.class);
        ExternalApiMapper.map("MsaMdidService", IMsaMdidService.class);
        // This is the last pair and the block makes no other calls, so a name such as
        // FacebookMonitor reaches ExternalApiMapper only through another manager's static block.
        ExternalApiMapper.map("PluginUniqueService", IPluginUniqueService.class);
    }

    @Override
    public Map<Type, String> getServiceDefines() {
        Map<Type, String> map = new HashMap<>();
        // The keys are interface class objects used as Type. All five are distinct, so no put
        // overwrites another and the result always holds exactly five entries; the three helper
        // interfaces get values under helper/.
        map.put(ILoginHelper.class, "helper/login");
        // ICompressHandler is the only key from the api.interfaces package, and its value is a
        // single segment with no helper/ prefix.
        map.put(ICompressHandler.class, "net");
        map.put(IPluginService.class, "_");
        map.put(IInvokerInterceptHelper.class, "helper/invoker");
        map.put(IPayHelper.class, "helper/pay");
        // HashMap keeps no insertion order, so a caller iterating the result cannot rely on the
        // order of the puts above.
        return map;
    }

    @Override
    public IGenProvider[] getServiceProviders() {
        // Returns a new empty array rather than null, so a caller looping over every manager's
        // providers just makes zero iterations here. Provider instances come from the inner and
        // plugin managers.
        return new IGenProvider[] {
        };
    }
}
