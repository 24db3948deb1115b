package com.dc.angry.api.service.helper;

import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.service.internal.ISocialService;
import com.dc.angry.base.task.ITask;

public interface ILoginHelper {
    ITask<String> requestUCenter(JSONObject params);

    ITask<String> socialLogin(ISocialService.UidAndToken uidAndToken);

    /**
     * Turns a login failure into a failed task carrying an ILoginService.LoginEx.
     */
    ITask<String> doOnErrorForLogin(Throwable error);
}
