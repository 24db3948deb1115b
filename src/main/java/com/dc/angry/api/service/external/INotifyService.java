package com.dc.angry.api.service.external;

import com.alibaba.fastjson.JSONObject;
import com.dc.angry.base.arch.action.Action3;

public interface INotifyService {
    /**
     * data may be null.
     */
    void notify(String event, String channel, JSONObject data);

    /**
     * observer receives every (event, channel, data) notified afterwards.
     */
    void observe(Action3<String, String, JSONObject> observer);
}
