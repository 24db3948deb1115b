/*
 * Sends login requests to the user center through the gateway and turns login failures into
 * LoginEx categories. socialLogin packs device details and the third-party uid, token and platform
 * into a request body and passes it to requestUCenter. requestUCenter wraps the body in a gateway
 * request, sends it, and on a successful reply stores the session token, the user id and any new
 * device id before resolving. doOnErrorForLogin maps any throwable into a failed task carrying a
 * LoginEx. The gateway, user and device services are injected fields and must be set before these
 * methods run.
 */
package com.dc.angry.inner.service.helper;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.service.external.IDeviceService;
import com.dc.angry.api.service.external.IGatewayService;
import com.dc.angry.api.service.external.ILoginService;
import com.dc.angry.api.service.helper.ILoginHelper;
import com.dc.angry.api.service.internal.ISocialService;
import com.dc.angry.api.service.internal.IUserService;
import com.dc.angry.base.apt.ano.FindService;
import com.dc.angry.base.apt.ano.ServiceProvider;
import com.dc.angry.base.task.ITask;
import com.dc.angry.base.task.Tasker;
import com.dc.angry.inner.service.internal.UserService;
import com.dc.angry.utils.common.ConvertUtils;
import com.dc.angry.utils.common.DeviceUtil;
import com.dc.angry.utils.sp.PreferManager;

@ServiceProvider(ILoginHelper.class)
public class LoginHelper implements ILoginHelper {

    @FindService
    IGatewayService mGatewayService;

    @FindService
    IUserService mUserService;

    @FindService
    IDeviceService mDeviceService;

    /**
     * Resolves with the user center's data object as JSON, after its token and user_id are stored,
     * and the DC device id when the user center assigns one.
     */
    @Override
    public ITask<String> requestUCenter(JSONObject params) {
        return Tasker.<IGatewayService.GatewayRequestInfo>just(() -> {
            IGatewayService.GatewayRequestInfo reqInfo = new IGatewayService.GatewayRequestInfo();
            // servicePath and httpPath select the user-center login route on the gateway, and the
            // body is params serialized to JSON text.
            reqInfo.servicePath = "ucenter";
            reqInfo.httpPath = "Login";
            reqInfo.setBody(params.toJSONString());
            return reqInfo;
        }).taskMap(mGatewayService::distribute).map(respond -> {
            // A reply that reports failure is thrown as LOGIN_UCENTER_ERROR, carrying the reply's
            // string code converted to an int and its info text.
            if (!respond.isSuccess()) {
                throw ILoginService.LoginExFactory.LOGIN_UCENTER_ERROR.create(null, ConvertUtils.s2i(respond.getCode()), respond.getInfo());
            }
            JSONObject data = respond.getData();
            // The session token is updated before the user id is written to preferences, so both
            // come from the same reply.
            mUserService.updateSessionToken(data.getString("token"));
            PreferManager.set(UserService.KEY_USER_ID, ConvertUtils.notNull(data.getString("user_id")));
            String dcDeviceId = data.getString("dc_device_id");
            // Only a non-empty id that differs from the current one is cached, tagged "ucenter". A
            // reply whose dc_device_id equals DeviceUtil.getDeviceId() leaves the cache untouched.
            if (!TextUtils.isEmpty(dcDeviceId) && !dcDeviceId.equals(DeviceUtil.getDeviceId())) {
                DeviceUtil.cacheDeviceId(dcDeviceId, "ucenter");
            }
            return data.toJSONString();
        }).toTask();
    }

    @Override
    public ITask<String> socialLogin(ISocialService.UidAndToken token) {
        return Tasker.<JSONObject>just(() -> {
            JSONObject requestParams = new JSONObject();
            requestParams.put("ActionId", 10010);
            requestParams.put("DeviceId", mDeviceService.getEngineDeviceId());
            requestParams.put("DcDeviceId", mDeviceService.getDcDeviceId());
            requestParams.put("DeviceType", mDeviceService.getDeviceType());
            requestParams.put("DeviceOs", mDeviceService.getDeviceOs());
            // UidType and loginType both carry token.platform.
            requestParams.put("UidType", token.platform);
            requestParams.put("ThirdUid", token.uid);
            requestParams.put("SocialToken", token.token);
            requestParams.put("Attach", token.extra);
            requestParams.put("loginType", token.platform);
            return requestParams;
        }).taskMap(this::requestUCenter).toTask();
    }

    @Override
    public ITask<String> doOnErrorForLogin(Throwable error) {
        // Never throws. The error is always returned inside a failed task.
        return Tasker.error(toLoginEx(error));
    }

    /**
     * Checks run in order. An existing LoginEx passes through unchanged, so it is not wrapped
     * twice. A SocialEx maps to LOGIN_CANCEL when its code is the cancel code, otherwise to
     * LOGIN_THIRD_ERROR. A GatewayEx maps to LOGIN_GATEWAY_DISCONNECT for a disconnect, otherwise
     * to LOGIN_GATEWAY_ERROR. Anything else, including null, becomes LOGIN_UNKNOWN.
     */
    private Throwable toLoginEx(Throwable error) {
        if (error instanceof ILoginService.LoginEx) {
            return error;
        }
        if (error instanceof ISocialService.SocialEx) {
            if (((ISocialService.SocialEx) error).getCode() == ISocialService.SocialExFactory.SOCIAL_CANCEL.getCode()) {
                return ILoginService.LoginExFactory.LOGIN_CANCEL.create(error);
            }
            return ILoginService.LoginExFactory.LOGIN_THIRD_ERROR.create(error);
        }
        if (error instanceof IGatewayService.GatewayEx) {
            if (((IGatewayService.GatewayEx) error).getCode() == IGatewayService.GatewayExFactory.SG_GATEWAY_DISCONNECT.getCode()) {
                return ILoginService.LoginExFactory.LOGIN_GATEWAY_DISCONNECT.create(error);
            }
            return ILoginService.LoginExFactory.LOGIN_GATEWAY_ERROR.create(error);
        }
        return ILoginService.LoginExFactory.LOGIN_UNKNOWN.create(error);
    }
}
