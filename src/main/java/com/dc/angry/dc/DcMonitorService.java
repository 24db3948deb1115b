/*
 * Reports analytics events to the gateway's "adtrace.v2" service and keeps a local record of what
 * has been sent. Config supplies the ad and channel ids at load, and start hooks gateway
 * connections and activity lifecycle events, which trigger a once-per-region activation event, a
 * flush of cached events, and enter and background events. doMonitor builds a custom or extension
 * payload and hands it to sendEvent2Server, which retries with growing delays and, on the first
 * failure, stores the payload in the "unsend_events" preference JSON. Successful sends pass
 * through saveSuccessConfig, which flags once-only events and active regions and drops the cache
 * entry, while sendCacheEvents replays whatever is left.
 */
package com.dc.angry.dc;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.interfaces.IAndroidLifeCycle;
import com.dc.angry.api.interfaces.gateway.IGatewayTcpMonitor;
import com.dc.angry.api.service.external.IDcMonitor;
import com.dc.angry.api.service.external.IGatewayService;
import com.dc.angry.api.service.external.IMonitorService;
import com.dc.angry.api.service.external.IPackageService;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.api.service.internal.IGatewayInnerService;
import com.dc.angry.base.apt.ano.FindService;
import com.dc.angry.base.apt.ano.ServiceProvider;
import com.dc.angry.base.apt.ano.ServiceProviders;
import com.dc.angry.base.config.ConfigName;
import com.dc.angry.base.task.Tasker;
import com.dc.angry.utils.common.DateUtil;
import com.dc.angry.utils.common.DeviceUtil;
import com.dc.angry.utils.common.NetworkUtils;
import com.dc.angry.utils.common.UIHandler;
import com.dc.angry.utils.log.Agl;
import com.dc.angry.utils.sp.PreferManager;

@ServiceProviders({
        @ServiceProvider(value = IMonitorService.class, extra = "dianchu"),
        @ServiceProvider(value = IDcMonitor.class)
})
public class DcMonitorService implements IDcMonitor {

    /**
     * 全局辅助服务
     */
    @FindService
    IAndroidService mAndroidService;

    /**
     * 服务端通信服务
     */
    @FindService
    IGatewayService mGatewayService;

    @FindService
    IGatewayInnerService mInternalNetEvent;

    @FindService
    IPackageService mIPackageService;

    // The PATH_* values become the request's httpPath and are also stored as "path" in cache
    // entries, so a replay knows where to send.
    private static final String PATH_ACTIVE = "active_event";
    private static final String PATH_CUSTOM = "custom_event";
    private static final String PATH_EXTENTION = "extension_event";
    private static final String EVENTID_KEY = "event_id";
    private static final String ROLEID_KEY = "role_id";
    private static final String EVENTNAME_KEY = "event_name";
    private static final String IP_KEY = "ip";
    // When extra holds true under this key the event may be reported any number of times;
    // otherwise it is once-only and is skipped after a recorded success.
    private static final String REPEAT_KEY = "isRepeat";
    private static final String EVENT_100 = "event_100";
    private static final String EVENT_101 = "event_101";
    private static final String TRACKNAME_EXT = "dc_extension";

    // Filled by onLoad and copied into every payload; they stay null until onLoad runs.
    private String mAdUUID;
    private String mChannelId;

    // Called through the provider's onLoadAction with the "plugin_monitor_dc" config; a missing
    // key leaves the matching field null.
    void onLoad(
            @ConfigName("plugin_monitor_dc") JSONObject config
    ) {
        mAdUUID = config.getString("ad_uuid");
        mChannelId = config.getString("channel_id");
    }

    // Marked repeatable so that every entry to the main scene is reported, not just the first.
    final void sendEnterMainSceneEvent() {
        JSONObject extra = new JSONObject();
        extra.put(REPEAT_KEY, true);
        doMonitor("进入主界面", EVENT_100, extra);
    }

    void onStart() {

        // This monitor stays registered, so every gateway connection, reconnects included, runs
        // sendActiveEvent, which also flushes cached events.
        mInternalNetEvent.registerGatewayMonitor(new IGatewayTcpMonitor.DefaultGatewayTcpMonitor() {
            @Override
            public void onConnected() {
                sendActiveEvent();
            }
        });

        // If the gateway is already up the event goes out at once; otherwise a one-shot monitor
        // unregisters itself on its first connection, so later reconnects do not repeat the event.
        mAndroidService.getLifeCycle().register(IAndroidLifeCycle.Type.OnCreate, event -> {
            if (mInternalNetEvent.isGatewayConnected()) {
                sendEnterMainSceneEvent();
            } else {
                mInternalNetEvent.registerGatewayMonitor(new IGatewayTcpMonitor.DefaultGatewayTcpMonitor() {
                    @Override
                    public void onConnected() {
                        mInternalNetEvent.unregisterGatewayMonitor(this);
                        sendEnterMainSceneEvent();
                    }
                });
            }
        });

        // The background event is also repeatable, so each stop is reported.
        mAndroidService.getLifeCycle().register(IAndroidLifeCycle.Type.OnStop, event -> {
            JSONObject extra = new JSONObject();
            extra.put(REPEAT_KEY, true);
            doMonitor("放入后台", EVENT_101, extra);
        });

    }

    // A null trackId drops the event. The dedup key is trackId plus role_id, for example
    // "event_100" with role "r1" gives "event_100r1", and a once-only event whose key is already
    // flagged 1 is not sent again.
    @Override
    public void doMonitor(String trackName, String trackId, JSONObject extra) {
        if (trackId == null) {
            return;
        }

        if (extra == null) {
            extra = new JSONObject();
        }

        // 埋点日志，开发调试用
        Agl.d("event --> trackName = " + trackName + " & trackId=" + trackId + " & extra = " + extra.toJSONString());
        String roleId = extra.getString(ROLEID_KEY);
        String key = trackId + (roleId == null ? "" : roleId);
        // A missing isRepeat counts as false, so events are once-only by default.
        boolean isRepeat = extra.containsKey(REPEAT_KEY) && extra.getBoolean(REPEAT_KEY);
        if (!isRepeat) {
            int value = PreferManager.useEvents().get(key, 0);
            if (value == 1) {
                return;
            }
        }

        String path;
        // Extension events enrich the caller's own "data" object in place, so that key must hold a
        // JSONObject.
        if (TRACKNAME_EXT.equals(trackName)) {
            path = PATH_EXTENTION;
            JSONObject dataObj = extra.getJSONObject("data");
            dataObj.put("app_key", mIPackageService.getAppKey());
            dataObj.put("logical_region_id", mInternalNetEvent.getDefaultRegionId());
            dataObj.put("device_id", DeviceUtil.getDeviceId());
            dataObj.put("mac", DeviceUtil.getMacAddress());
            dataObj.put("timestamp", DateUtil.timestamp(false));
            dataObj.put("ad_uuid", mAdUUID);
            dataObj.put("channel_id", mChannelId);
            dataObj.put("user_agent", System.getProperty("http.agent"));
            extra.put("data", dataObj);
        } else {
            // Custom events get a fresh data object, and the caller's data survives only as
            // reserve1, a JSONObject being stored as its JSON string.
            path = PATH_CUSTOM;
            Object data = extra.get("data");
            JSONObject dataObj = new JSONObject();
            if (data instanceof JSONObject) {
                dataObj.put("reserve1", ((JSONObject) data).toJSONString());
            } else if (data != null) {
                dataObj.put("reserve1", data);
            }

            dataObj.put("device_id", DeviceUtil.getDeviceId());
            dataObj.put("mac", DeviceUtil.getMacAddress());
            dataObj.put("os", 0);
            dataObj.put("timestamp", DateUtil.timestamp(false));
            dataObj.put("ad_uuid", mAdUUID);
            dataObj.put("channel_id", mChannelId);
            dataObj.put("user_agent", System.getProperty("http.agent"));
            dataObj.put("ex_user_agent", null);
            dataObj.put(EVENTID_KEY, trackId);
            dataObj.put(EVENTNAME_KEY, trackName);
            dataObj.put(IP_KEY, NetworkUtils.getIPAddress(true));
            // isRepeat is copied into data because a replay from the cache has only data, and
            // saveSuccessConfig reads the flag from it there.
            dataObj.put(REPEAT_KEY, isRepeat);

            // reserve2
            String deviceType = PreferManager.useDevice().get("DCDeviceIdType", "");
            JSONObject reserve2obj = new JSONObject();
            reserve2obj.put("deviceType", deviceType);
            reserve2obj.put("version", "1.11.3_GOK_12");
            dataObj.put("reserve2", reserve2obj);
            extra.put("data", dataObj);
        }

        // 上报事件
        JSONObject finalExtra = extra;
        // finalExtra exists because extra is reassigned above and the lambda needs an effectively
        // final value. Errors are ignored here since sendEvent2Server has already cached the
        // payload.
        sendEvent2Server(path, extra, trackId, "").await(
                result -> saveSuccessConfig(path, finalExtra, key),
                error -> {}
        );
    }

    /**
     * 发送缓存的unsend事件
     * ---------{
     * ---------        "key1":{
     * ---------                "path":"custom_event",
     * ---------                "data":{
     * ---------                        "reserve1":"",
     * ---------                        "timestamp":1577080909237,
     * ---------                        "os":0,
     * ---------                        "event_name":"进入主界面",
     * ---------                        "isRepeat":true,
     * ---------                        "event_id":"event_100",
     * ---------                        "device_id":"000000000000000",
     * ---------                        "mac":"",
     * ---------                        "ip":"192.168.30.159",
     * ---------                        "user_agent": "",
     * ---------                        "ex_user_agent":null,
     * ---------                        "ad_uuid": "",
     * ---------                        "channel_id": ""
     * ---------                }
     * ---------        },
     * ---------        "key2":{}
     * ---------}
     */
    private void sendCacheEvents() {
        // Each entry is sent once, without retries. Success runs saveSuccessConfig with the inner
        // data and the entry key, and a failure leaves the entry for the next call.
        JSONObject unsendEventJson = JSON.parseObject(PreferManager.useEvents().get("unsend_events", "{}"));
        if (unsendEventJson == null) {
            return;
        }
        for (String key : unsendEventJson.keySet()) {
            if (key == null) {
                continue;
            }
            JSONObject object = unsendEventJson.getJSONObject(key);
            if (object == null) {
                continue;
            }
            Agl.d("sendCacheEvents key = %s, object = %s", key, object.toJSONString());
            String path = object.getString("path");
            JSONObject data = object.getJSONObject("data");
            // 发送缓存的未发出的事件
            Tasker.just(() -> {
                IGatewayService.GatewayRequestInfo info = new IGatewayService.GatewayRequestInfo();
                info.httpPath = path;
                info.servicePath = "adtrace.v2";
                info.setBody(data.toJSONString());
                return info;
            }).taskMap(
                    (info) -> mGatewayService.distribute(info)
            ).map(
                    info -> info.body
            ).await(
                    result -> saveSuccessConfig(path, data, key)
            );
        }
    }

    /**
     * 仅在当前区服尚未激活时上报active_event，之后发送缓存的事件
     */
    private void sendActiveEvent() {
        // An empty region id or an already active region skips straight to the flush. Both success
        // and failure flush afterwards, so cached events follow the activation attempt.
        String key = mInternalNetEvent.getDefaultRegionId();
        if (TextUtils.isEmpty(key) || isRegionActive(key)) {
            sendCacheEvents();
            return;
        }

        JSONObject event = new JSONObject();
        event.put("device_id", DeviceUtil.getDeviceId());
        event.put("mac", DeviceUtil.getMacAddress());
        event.put("os", 0);
        event.put("timestamp", DateUtil.timestamp(false));
        event.put("ad_uuid", mAdUUID);
        event.put("channel_id", mChannelId);
        event.put("user_agent", System.getProperty("http.agent"));
        event.put("ex_user_agent", null);
        JSONObject extra = new JSONObject();
        extra.put("data", event);

        // Passing the region id lets the retry handler stop once another send has marked the
        // region active.
        sendEvent2Server(PATH_ACTIVE, extra, "", key).await(
                result -> {
                    saveSuccessConfig(PATH_ACTIVE, extra, key);
                    sendCacheEvents();
                },
                error -> {
                    sendCacheEvents();
                }
        );
    }

    private Tasker<String> sendEvent2Server(String path, JSONObject extra, String eventId, String regionId) {
        // count[0] rises each time the request is built, so it numbers the attempts; the handler
        // below allows at most five.
        final int[] count = {0};
        // Holds the cache key chosen on a repeatable event's first failure, so the post-retry
        // cleanup can delete the timestamp-suffixed entry of this send.
        final String[] repeatKey = {null};
        JSONObject data = extra.getJSONObject("data");
        data = data == null ? new JSONObject() : data;
        JSONObject finalData = data;
        return Tasker.just(() -> {
            count[0] += 1;
            IGatewayService.GatewayRequestInfo info = new IGatewayService.GatewayRequestInfo();
            info.httpPath = path;
            info.servicePath = "adtrace.v2";
            info.setBody(finalData.toJSONString());
            return info;
        }).taskMap(
                (info) -> mGatewayService.distribute(info)
        ).map(
                info -> info.body
        ).runOnSubThread(
                UIHandler.INSTANCE.sub()
        ).retryWhen(
                (error) -> {
                    // After the fifth failed attempt the error passes on, and any cache entry
                    // stays for sendCacheEvents.
                    if (count[0] == 5) {
                        return Tasker.error(error);
                    }

                    if (count[0] < 5) {
                        // For example, count 3 gives 5000 * 2^2 = 20000 ms, and the sleep blocks
                        // the thread running this handler.
                        int delayTime = (int) (5000 * Math.pow(2, count[0] - 1)); // 5s, 10s, 20s, 40s
                        Agl.d("DcMonitorService retryWhen count[0] = %d, delayTime = %d, thread = %s", count[0], delayTime, Thread.currentThread().getName());
                        try {
                            Thread.sleep(delayTime);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // 事件已上报或区服已激活时停止重试，首次失败时加入缓存
                        boolean isOnceOnly = !extra.containsKey(REPEAT_KEY) || !extra.getBoolean(REPEAT_KEY);
                        String roleId = extra.getString(ROLEID_KEY);
                        String key = (eventId == null ? "" : eventId) + (roleId == null ? "" : roleId);
                        int value = PreferManager.useEvents().get(key, 0);
                        // Another send has already recorded this once-only event, so retrying
                        // stops, and the entry cached after the first failure is deleted.
                        if ((value == 1) && isOnceOnly) {
                            if (count[0] > 1) { // 已上报成功的事件从缓存中删除
                                removeCacheKey(key);
                            }
                            return Tasker.error(error);
                        }

                        // An activation stops retrying once its region is marked active, and its
                        // region-keyed entry is removed.
                        if (!TextUtils.isEmpty(regionId) && isRegionActive(regionId)) {
                            removeCacheKey(regionId);
                            return Tasker.error(error);
                        }

                        // Only the first failure writes the cache; later failures just wait and
                        // retry. Activation entries are keyed by the default region id, so each
                        // region holds at most one.
                        if (count[0] == 1) {
                            String cacheKey = null;
                            if (PATH_ACTIVE.equals(path)) {
                                cacheKey = mInternalNetEvent.getDefaultRegionId();
                            } else {
                                finalData.put(REPEAT_KEY, !isOnceOnly);
                                // A repeatable event gets a time suffix so several occurrences
                                // don't overwrite one another, even when they fail together. A
                                // once-only event uses its plain key, so caching it again replaces
                                // the old entry.
                                cacheKey = !isOnceOnly ? key + System.nanoTime() : key;
                            }
                            repeatKey[0] = cacheKey;
                            // Sends retry on pooled threads, so each read-modify-write of the
                            // cache holds this service's lock.
                            synchronized (this) {
                                JSONObject unsendEventJson = JSON.parseObject(PreferManager.useEvents().get("unsend_events", "{}"));
                                JSONObject cacheEntry = new JSONObject();
                                cacheEntry.put("path", path);
                                cacheEntry.put("data", finalData);
                                unsendEventJson.put(cacheKey, cacheEntry);
                                String unsendEventJsonStr = JSONObject.toJSONString(unsendEventJson);
                                PreferManager.useEvents().set("unsend_events", unsendEventJsonStr);
                            }
                        }
                    }

                    // A success result lets the retry go ahead, while Tasker.error ends it.
                    return Tasker.success("");
                }
        ).map(
                (result) -> {
                    // More than one attempt means the first failure cached the payload, so that
                    // entry is deleted after success; the caller's saveSuccessConfig then removes
                    // the plain key as well.
                    if (count[0] > 1) { // 重发post成功后删除事件
                        String cacheKey = null;
                        if (PATH_ACTIVE.equals(path)) {
                            cacheKey = mInternalNetEvent.getDefaultRegionId();
                        } else {
                            String roleId = extra.getString(ROLEID_KEY);
                            cacheKey = (eventId == null ? "" : eventId) + (roleId == null ? "" : roleId);
                            // Unlike the retry check, a missing isRepeat counts as repeatable
                            // here, so the key saved in repeatKey is removed.
                            boolean isOnceOnly = extra.containsKey(REPEAT_KEY) && !extra.getBoolean(REPEAT_KEY);
                            if (!isOnceOnly) {
                                // A repeatable event's cache key carries a time suffix, so the key
                                // saved in repeatKey is used here.
                                cacheKey = repeatKey[0];
                            }
                        }
                        synchronized (this) {
                            JSONObject unsendEventJson = JSON.parseObject(PreferManager.useEvents().get("unsend_events", "{}"));
                            unsendEventJson.remove(cacheKey);
                            String unsendEventJsonStr = JSONObject.toJSONString(unsendEventJson);
                            PreferManager.useEvents().set("unsend_events", unsendEventJsonStr);
                        }
                    }

                    return result;
                }
        ).runOnMainThread(
                UIHandler.INSTANCE.main()
        );
    }

    // Synchronized on this service, like the cache blocks in sendEvent2Server, so
    // read-modify-writes of "unsend_events" cannot interleave.
    private synchronized void removeCacheKey(String cacheKey) {
        JSONObject unsendEventJson = JSON.parseObject(PreferManager.useEvents().get("unsend_events", "{}"));
        unsendEventJson.remove(cacheKey);
        String unsendEventJsonStr = JSONObject.toJSONString(unsendEventJson);
        PreferManager.useEvents().set("unsend_events", unsendEventJsonStr);
    }

    // Custom or extension events whose isRepeat is false or missing get key set to 1, the flag
    // that doMonitor and the retry handler check. For activations the key is the region id, which
    // gets an active flag and a timestamp. The plain key is always removed from the cache.
    private void saveSuccessConfig(String path, JSONObject extra, String key) {
        if ((PATH_CUSTOM.equals(path) || PATH_EXTENTION.equals(path)) &&
                (extra.containsKey(REPEAT_KEY) && !extra.getBoolean(REPEAT_KEY) || (!extra.containsKey(REPEAT_KEY)))) {
            PreferManager.useEvents().set(key, 1);  //保存标记，key为事件的eventId
        }
        if (PATH_ACTIVE.equals(path)) {
            PreferManager.useEvents().set(getActiveEventKey(key), true);  //保存标记，key为区服名称
            PreferManager.useEvents().set("timeStamp" + key, DateUtil.timestamp(true));  //保存事件时间戳
        }
        removeCacheKey(key);
    }

    // For example, region "s1" gives "isactivitys1".
    private String getActiveEventKey(String region) {
        return "isactivity" + region;
    }

    private boolean isRegionActive(String region) {
        return PreferManager.useEvents().get(getActiveEventKey(region), false);
    }

}
