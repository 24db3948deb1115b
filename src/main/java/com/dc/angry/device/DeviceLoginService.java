/*
 * Logs in by device identity as one task chain. It builds a request from the device service's
 * identifiers, posts a start notice and sends the request through the login helper's user-center
 * call. It then swaps the returned value for the fixed string "device", posts an end notice and
 * hands any error to the helper's login error handler. The `@FindService` fields must be filled
 * through the provider's finding setters before `login` runs.
 */
package com.dc.angry.device;

import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.service.external.IDeviceService;
import com.dc.angry.api.service.external.ILoginService;
import com.dc.angry.api.service.external.INotifyService;
import com.dc.angry.api.service.external.IPackageService;
import com.dc.angry.api.service.helper.ILoginHelper;
import com.dc.angry.api.service.internal.IGatewayInnerService;
import com.dc.angry.base.apt.ano.FindService;
import com.dc.angry.base.apt.ano.ServiceProvider;
import com.dc.angry.base.task.ITask;
import com.dc.angry.base.task.Tasker;

@ServiceProvider(extra = "device", value = ILoginService.class)
public class DeviceLoginService implements ILoginService {
    @FindService
    IDeviceService mDeviceService;
    @FindService
    ILoginHelper mLoginHelper;
    @FindService
    IGatewayInnerService mGatewayEvent;
    @FindService
    IPackageService mPackageService;
    @FindService
    INotifyService mNotifyService;

    @Override
    public ITask<String> login() {
        return Tasker.<JSONObject>just(() -> {
            JSONObject params = new JSONObject();
            params.put("ActionId", 10002);
            params.put("loginType", "device");
            // Two device IDs are sent, one from `getEngineDeviceId` and one from `getDcDeviceId`,
            // along with the device type and OS.
            params.put("DeviceId", mDeviceService.getEngineDeviceId());
            params.put("DcDeviceId", mDeviceService.getDcDeviceId());
            params.put("DeviceType", mDeviceService.getDeviceType());
            params.put("DeviceOs", mDeviceService.getDeviceOs());
            return params;
        })
                .map(params -> {
                    // Sits after the request is built, so the start notice is only posted once
                    // every device getter has returned.
                    mNotifyService.notify("device_login_start", "DEVICE", null);
                    return params;
                })
                .<String>taskMap(mLoginHelper::requestUCenter)
                .map(code -> "device")
                .map(r -> {
                    // Comes after the user-center step and the `"device"` mapping, so the end
                    // notice follows a value from that step, and errors go to `doOnError`.
                    mNotifyService.notify("device_login_end", "DEVICE", null);
                    return r;
                })
                .doOnError(mLoginHelper::doOnErrorForLogin)
                .toTask();
    }
}
