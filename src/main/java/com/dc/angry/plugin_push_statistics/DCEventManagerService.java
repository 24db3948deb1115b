/*
 * Subscribes to the notify service's events and forwards selected ones to monitor services.
 * onStart registers eventAction with INotifyService. Each event comes with a channel and optional
 * data; the data is wrapped under a data key and sent with a fixed description and event_N code to
 * the monitor injected with extra dianchu, and a few events also go to the one with extra adjust.
 * The channel decides what is reported: region and device login events pass for any channel, login
 * and payment events pass for GOOGLE and FLEXION, and only social login events pass for a short
 * list of other channels, each tagged in reserve1.
 */
package com.dc.angry.plugin_push_statistics;

import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.service.external.IMonitorService;
import com.dc.angry.api.service.external.INotifyService;
import com.dc.angry.api.service.internal.IDCEventManagerService;
import com.dc.angry.base.apt.ano.FindService;
import com.dc.angry.base.apt.ano.ServiceProvider;
import com.dc.angry.base.arch.action.Action3;

@ServiceProvider(IDCEventManagerService.class)
public class DCEventManagerService implements IDCEventManagerService {
    @FindService
    INotifyService mNotifyService;

    /**
     * Main target of every report; when it is absent, eventAction drops all events.
     */
    @FindService(extra = "dianchu")
    IMonitorService dcMonitorService;

    /**
     * Optional second target, used only for guest login and Google social login.
     */
    @FindService(extra = "adjust")
    IMonitorService adjustMonitorService;

    void onStart(){
        // Without a notify service nothing is observed, so the handler never runs.
        if(mNotifyService != null){
            mNotifyService.observe(eventAction);
        }
    }

    /**
     * Runs for every observed event. An unknown event name in a reported channel falls through its
     * inner switch and sends nothing.
     */
    private Action3<String, String, JSONObject> eventAction = (eventName, channel, data) -> {
        if(dcMonitorService == null) return;
        JSONObject _data = new JSONObject();
        // A null payload becomes an empty object, so monitors always get a data key; for example,
        // device_login_end with null data sends {"data":{}} as event_10 and again as guest_login.
        _data.put("data", data == null ? new JSONObject() : data);
        switch (eventName){
            // 用户状态数据统计
            case "region_get_start":{
                // 用户中心-获取用户中心路由开始
                dcMonitorService.doMonitor("获取用户中心路由开始", "event_7", _data);
                break;
            }
            case "region_get_end":{
                // 用户中心-获取用户中心路由结束
                dcMonitorService.doMonitor("获取用户中心路由结束", "event_8", _data);
                break;
            }
            case "device_login_start":{
                // 用户中心-设备号登陆开始
                dcMonitorService.doMonitor("设备号登陆开始", "event_9", _data);
                break;
            }
            case "device_login_end":{
                // 用户中心-设备号登陆结束
                dcMonitorService.doMonitor("设备号登陆结束", "event_10", _data);
                // adjust 访客登录
                if(adjustMonitorService != null){
                    adjustMonitorService.doMonitor("", "guest_login", _data);
                }
                break;
            }
            default:{
                // A null channel fails both checks and reaches the else branch, where it is
                // dropped.
                if("GOOGLE".equals(channel) || "FLEXION".equals(channel)){
                    if("GOOGLE".equals(channel)){
                        // 渠道来源
                        _data.put("reserve1", "google");
                    }else{
                        // 渠道来源
                        _data.put("reserve1", "flexion");
                    }
                    switch (eventName){
                        case "social_login_start":{
                            // 用户中心-社交账号登录开始
                            dcMonitorService.doMonitor("社交账号登录开始", "event_11", _data);
                            break;
                        }
                        case "social_login_end":{
                            // 用户中心-社交账号登录结束
                            dcMonitorService.doMonitor("社交账号登录结束", "event_12", _data);
                            // adjust 谷歌登录
                            if(adjustMonitorService != null && "GOOGLE".equals(channel)){
                                // Only GOOGLE triggers the adjust login event; FLEXION logins go
                                // to the main monitor alone.
                                adjustMonitorService.doMonitor("", "google_login", _data);
                            }
                            break;
                        }
                        // 用户付费数据统计
                        case "pay_purchase_start":{
                            dcMonitorService.doMonitor("开始充值", "event_24", _data);
                            break;
                        }
                        case "pay_purchase_success":{
                            dcMonitorService.doMonitor("充值成功", "event_26", _data);
                            break;
                        }
                        case "pay_purchase_cancel":{
                            // 取消支付
                            break;
                        }
                        case "pay_purchase_failed":{
                            dcMonitorService.doMonitor("充值失败", "event_28", _data);
                            break;
                        }
                        case "pay_order_unconsumeorder":{
                            dcMonitorService.doMonitor("查询有漏掉", "event_29", _data);
                            break;
                        }
                        case "pay_checkorder_success":{
                            dcMonitorService.doMonitor("验证订单成功", "event_30", _data);
                            break;
                        }
                        case "pay_checkorder_failed":{
                            dcMonitorService.doMonitor("验证订单失败", "event_31", _data);
                            break;
                        }
                        case "pay_createorder_failed":{
                            // 创建支付订单失败
                            break;
                        }
                    }
                }else{
                    // 用户渠道数据统计
                    if("FACEBOOK".equals(channel)){
                        _data.put("reserve1", "facebook");
                    }else if("HUAWEI".equals(channel)){
                        _data.put("reserve1", "huawei");
                    }else if("OPPO".equals(channel)){
                        _data.put("reserve1", "oppo");
                    }else if("TWITTER".equals(channel)){
                        _data.put("reserve1", "twitter");
                    }else if("VKONTAKTE".equals(channel)){
                        _data.put("reserve1", "vkontakte");
                    }else{
                        // other channels are not reported
                        return;
                    }
                    // For the tagged channels only the two social login events count, so a payment
                    // event on FACEBOOK, for example, is dropped.
                    switch (eventName){
                        case "social_login_start":{
                            dcMonitorService.doMonitor("社交账号登录开始", "event_11", _data);
                            break;
                        }
                        case "social_login_end":{
                            dcMonitorService.doMonitor("社交账号登录结束", "event_12", _data);
                            break;
                        }
                    }
                }
                break;
            }
        }
    };
}
