/*
 * Broadcast hub: observe adds a callback, and notify passes the event, channel and data to each
 * registered one.
 */
package com.dc.angry.inner.service.external;

import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.service.external.INotifyService;
import com.dc.angry.base.apt.ano.ServiceProvider;
import com.dc.angry.base.arch.action.Action3;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@ServiceProvider(INotifyService.class)
public class NotifyService implements INotifyService {

    // Events come from any thread (gateway, billing callbacks), so observers sit in a copy-on-write list.
    private final List<Action3<String, String, JSONObject>> mObservers = new CopyOnWriteArrayList<>();

    @Override
    public void notify(String event, String channel, JSONObject data) {
        // Observers run on the notifying thread in registration order; one added twice is called
        // twice, and one that throws stops the rest from being called.
        for (Action3<String, String, JSONObject> observer : mObservers) {
            observer.call(event, channel, data);
        }
    }

    @Override
    public void observe(Action3<String, String, JSONObject> observer) {
        mObservers.add(observer);
    }
}
