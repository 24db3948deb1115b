/*
 * Sends FAQ and staff-chat requests to the ELva chat SDK and reports the SDK's configuration as
 * plugin extra info. The generated provider fills the @FindService fields, then calls onLoad with
 * the aihelper_config object, then onStart. onStart registers SDK initialisation as an OnCreate
 * listener, so the SDK is initialised only when OnCreate is dispatched. Both show methods fill a
 * missing uid, then build the tag metadata and set the name and language on the SDK before opening
 * the SDK's window.
 */
package com.dc.angry.apihelper;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.interfaces.IAndroidLifeCycle;
import com.dc.angry.api.service.external.IDeviceService;
import com.dc.angry.api.service.external.IFAQService;
import com.dc.angry.api.service.external.IPluginUniqueService;
import com.dc.angry.api.service.external.IStaffService;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.api.service.internal.IPackageInnerService;
import com.dc.angry.api.service.internal.IUserService;
import com.dc.angry.base.apt.ano.FindService;
import com.dc.angry.base.apt.ano.ServiceProvider;
import com.dc.angry.base.apt.ano.ServiceProviders;
import com.dc.angry.base.arch.action.Action1;
import com.dc.angry.base.config.ConfigName;
import com.dc.angry.utils.common.ConvertUtils;
import com.ljoy.chatbot.sdk.ELvaChatServiceSdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@ServiceProviders({
        @ServiceProvider(IFAQService.class),
        @ServiceProvider(IStaffService.class),
        @ServiceProvider(value = IPluginUniqueService.class, extra = "aihelper")
})
class AiHelperService implements IFAQService,IStaffService,IPluginUniqueService {
    @FindService
    IAndroidService androidService;
    @FindService
    IDeviceService mDeviceService;
    @FindService
    IUserService mUserService;
    @FindService
    IPackageInnerService mPackageInnerService;
    private Action1<Object[]> onCreateAction;
    private JSONObject mConfigObject;

    // The three keys are read once here and captured by the action, and the config is kept for
    // getPluginExtraInfo; onStart needs this to run first, or it registers a null action.
    void onLoad(@ConfigName("aihelper_config") JSONObject config) {
        this.mConfigObject = config;
        final String appId = config.getString("app_id");
        final String appKey = config.getString("app_key");
        final String domain = config.getString("domain");
        // The lifecycle parameters are ignored, and the activity is read when OnCreate is
        // dispatched, not when the config is loaded.
        onCreateAction = param -> {
            ELvaChatServiceSdk.init(androidService.getActivity(), appKey, domain, appId);
        };
    }

    void onStart() {
        androidService.getLifeCycle().register(IAndroidLifeCycle.Type.OnCreate, onCreateAction);
    }

    @Override
    public void showFAQ(final FAQInfo info) {
        // The caller's info object is changed in place; a FAQInfo is accepted here as a StaffInfo.
        completeUidInfo(info);
        HashMap<String, Object> infoMap = packetInfo(info);

        ELvaChatServiceSdk.showElva(info.roleName,info.uid,info.serverId,info.staffFlag,infoMap);
    }

    @Override
    public void showStaffWindow(StaffInfo info) {
        completeUidInfo(info);
        HashMap<String, Object> infoMap = packetInfo(info);

        ELvaChatServiceSdk.showConversation(info.uid,info.serverId,infoMap);

    }

    // Applies to both null and "" uid; a uid set by the caller is never replaced.
    private void completeUidInfo(StaffInfo info) {
        if(TextUtils.isEmpty(info.uid)) {
            info.uid = mUserService.getUserId();
        }
    }

    // Besides building the map, this sets the SDK name and language as a side effect. For example,
    // roleId "r1" and vip 3 give {"elva-custom-metadata": {"elva-tags": ["r1", "viplv:3"]}}.
    private HashMap<String, Object> packetInfo(StaffInfo info) {
        List<String> tags = new ArrayList<>();
        tags.add(info.roleId);
        tags.add("viplv:"+ info.vip);
        HashMap<String,Object> tagMap = new HashMap<>();
        tagMap.put("elva-tags",tags);
        HashMap<String,Object> infoMap = new HashMap<>();
        infoMap.put("elva-custom-metadata",tagMap);

        ELvaChatServiceSdk.setName(info.title);
        // An empty or null language falls back to the device language; either value is converted
        // by ConvertUtils._l2l first.
        if(!TextUtils.isEmpty(info.language)) {
            ELvaChatServiceSdk.setSDKLanguage(ConvertUtils._l2l(info.language));
        } else {
            ELvaChatServiceSdk.setSDKLanguage(ConvertUtils._l2l(mDeviceService.getDeviceLanguage()));
        }
        return infoMap;
    }

    @Override
    public Map<String, String> getPluginExtraInfo() {
        Map<String,String> info = new HashMap<>();
        // Before onLoad has run, this returns an empty map instead of failing.
        if(mConfigObject != null) {
            info.put("app_id",mConfigObject.getString("app_id"));
            info.put("app_key",mConfigObject.getString("app_key"));
            info.put("domain",mConfigObject.getString("domain"));
        }
        return info;
    }
}
